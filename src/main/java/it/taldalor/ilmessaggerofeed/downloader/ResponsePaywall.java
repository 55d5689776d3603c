/*
 * A server reply that adds nothing to the ok flag and message of Response.
 */
package it.taldalor.ilmessaggerofeed.downloader;

public class ResponsePaywall extends Response {
}
