/*
 * A success or failure callback for a request, with the result object on success.
 */
package it.taldalor.hydra.events;

public interface HydraEvents {
    void responseOK(Object responseObject);

    void responseKO();
}
