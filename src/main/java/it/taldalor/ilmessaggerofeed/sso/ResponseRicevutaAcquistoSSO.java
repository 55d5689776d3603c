package it.taldalor.ilmessaggerofeed.sso;

import it.taldalor.ilmessaggerofeed.downloader.Response;

/**
 * The server's verdict on a purchase receipt: responseOk and, when refused, msg.
 */
public class ResponseRicevutaAcquistoSSO extends Response {
}
