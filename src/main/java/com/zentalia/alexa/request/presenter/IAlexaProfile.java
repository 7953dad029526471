/*
 * Reports the session parameters from a profile request, or its failure.
 */
package com.zentalia.alexa.request.presenter;

import app.alexa.model.AlexaSessionParams;

public interface IAlexaProfile {
    void onSuccess(AlexaSessionParams codeEntity);

    void onFailure(Exception exception);

}
