/*
 * Holds a token activation command: the IDP serial number, a command name, and nested parameters
 * of secret key hash and device id. Both classes are mutable holders with no-arg constructors and
 * setters. Their toString methods render the fields as JSON-like text with single-quoted strings.
 */
package com.quarevia.mobiletoken.api.data.request;

public class ActivateRequest {

    /**
     * command type when activate token.
     */
    public static final String COMMAND_ACTIVATE_TOKEN = "activateToken";

    private String idpSerialNumber;
    private String command;
    private ActivateParams params;

    public ActivateRequest() {
    }

    /**
     * Stores the arguments as given with no checks; COMMAND_ACTIVATE_TOKEN is the command value
     * declared for this request.
     */
    public ActivateRequest(String idpSerialNumber, String command, ActivateParams params) {
        this.idpSerialNumber = idpSerialNumber;
        this.command = command;
        this.params = params;
    }

    /**
     * Null fields print as the word null, inside quotes for strings: new ActivateRequest() gives
     * idpSerialNumber as 'null' and params as bare null.
     */
    @Override
    public String toString() {
        return "{" +
                "\"idpSerialNumber\":'" + idpSerialNumber + '\'' +
                ", \"command\":'" + command + '\'' +
                ", \"params\":" + params +
                '}';
    }

    public String getIdpSerialNumber() {
        return idpSerialNumber;
    }

    public void setIdpSerialNumber(String idpSerialNumber) {
        this.idpSerialNumber = idpSerialNumber;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public ActivateParams getParams() {
        return params;
    }

    public void setParams(ActivateParams params) {
        this.params = params;
    }

    /**
     * Set as the request's params field; the outer toString embeds this class's toString without
     * quotes.
     */
    public static class ActivateParams {
        private String secretKeyHash;
        private String deviceId;

        public ActivateParams() {
        }

        public ActivateParams(String secretKeyHash, String deviceId) {
            this.secretKeyHash = secretKeyHash;
            this.deviceId = deviceId;
        }

        public String getSecretKeyHash() {
            return secretKeyHash;
        }

        public void setSecretKeyHash(String secretKeyHash) {
            this.secretKeyHash = secretKeyHash;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public String toString() {
            return "{" +
                    "\"secretKeyHash\":'" + secretKeyHash + '\'' +
                    ", \"deviceId\":'" + deviceId + '\'' +
                    '}';
        }
    }
}
