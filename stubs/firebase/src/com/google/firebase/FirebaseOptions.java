// Stand-in for Firebase's FirebaseOptions: the values that AlsApplication.initialize hands in.
package com.google.firebase;

public final class FirebaseOptions {
    final String applicationId, projectId, gcmSenderId, apiKey;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId; projectId = b.projectId; gcmSenderId = b.gcmSenderId; apiKey = b.apiKey;
    }

    /**
     * Only the sender id can be read back here, while Firebase's FirebaseOptions also offers
     * getApplicationId, getProjectId and getApiKey.
     */
    public String getGcmSenderId() { return gcmSenderId; }

    public static final class Builder {
        private String applicationId, projectId, gcmSenderId, apiKey;
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("applicationId");
            return new FirebaseOptions(this);
        }
    }
}
