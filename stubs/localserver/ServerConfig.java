/*
 * Part of the local replacement for the app's servers (mtconn, tc cloud service, mtc update/logo
 * pages, NTP), which cannot be reached here; the real server's console is not rebuilt.
 * This file is what a run starts with: tokens that may be activated, self-help accounts, queued
 * push commands and the latest app release. Read from a JSON file, e.g.
 *
 * {
 *   "ntpPort": 8081,
 *   "latestVersion": "9.9.9", "downloadUrl": "http://127.0.0.1:8080/app.apk",
 *   "tokens": [{"idpSerialNumber": "svc1", "serial": "S0001", "seed": "3132333435363738393031323334353637383930",
 *               "secretKey": "0123456789abcdef", "crypto": 1, "timeStep": 60, "passwordLength": 6,
 *               "expireTime": 0, "tenantId": "tenant1"}],
 *   "users": [{"tenantId": "tenant1", "loginName": "alice", "password": "secret", "serviceId": "svc1"}],
 *   "pushCommands": [{"command": "invalidateToken", "idpSerialNumber": "svc1", "serial": "S0001"}],
 *   "logos": {"svc1": "/path/logo.png"}
 * }
 */
package localserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class ServerConfig {

    /** UDP port of the SNTP responder; 0 = HTTP port + 1 (any free port when HTTP is on 0), -1 = off. */
    public int ntpPort = 0;
    /** Added to the machine clock for everything the server dates (NTP answers, ticket freshness). */
    public long clockOffsetMs = 0;
    /** How far a symmetric ticket's ts may be from the server clock. */
    public long ticketWindowMs = 5 * 60 * 1000L;
    /** Lifetime of a cloud session created by login. */
    public long sessionTtlMs = 24 * 60 * 60 * 1000L;
    /** Failed self-help logins before an account is locked (-17). */
    public int maxLoginFailures = 5;
    /** Answer of the update check; "0.0.0" means no update is offered. */
    public String latestVersion = "0.0.0";
    public String downloadUrl = "";
    public List<Token> tokens = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<PushCommand> pushCommands = new ArrayList<>();
    /** serviceId → image file served at /mtc/app/logo/serviceId. */
    public Map<String, String> logos = new LinkedHashMap<>();

    public static ServerConfig load(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            ServerConfig c = new Gson().fromJson(r, ServerConfig.class);
            return c == null ? new ServerConfig() : c;
        }
    }

    /**
     * A token the server knows. With a secretKey it waits for activation; without one it counts
     * as already issued (e.g. handed out as a local code). The fields after the blank line are state.
     */
    public static class Token {
        public String idpSerialNumber;
        public String serial;
        /** Hex. */
        public String seed;
        /** 16, 24 or 32 bytes (AES key for encryptedSeed). */
        public String secretKey;
        public int crypto = 1;
        public int timeStep = 60;
        public int passwordLength = 6;
        public long expireTime = 0;
        public String tenantId;

        public boolean activated;
        public String boundDeviceId;
        public long activationTime;
        public boolean enrolled;
        public String enrolledDeviceId;
        public int pushPlatformType;
        public String pushReceiverId;
        public long enrollTime;
        /** Set when an invalidateToken command is queued for it. */
        public boolean removed;

        public Token() {
        }

        public Token(String idpSerialNumber, String serial, String seedHex, String secretKey) {
            this.idpSerialNumber = idpSerialNumber;
            this.serial = serial;
            this.seed = seedHex;
            this.secretKey = secretKey;
        }

        public byte[] seedBytes() {
            return ServerCrypto.unhex(seed);
        }

        public String digest() {
            return ServerCrypto.tokenDigest(seedBytes(), idpSerialNumber, serial);
        }
    }

    /** A self-help account. status: "active", "locked" (-17) or "disabled" (-18). */
    public static class User {
        public String tenantId;
        public String loginName;
        public String password;
        /** idpSerialNumber of the tokens issued to this user; the tenantId when empty. */
        public String serviceId;
        public String status = "active";
        public int crypto = 1;
        public int timeStep = 60;
        public int passwordLength = 6;
        public long expireTime = 0;
        public boolean cloudSyncEnabled = true;

        public int failures;
        public List<String> issuedSerials = new ArrayList<>();
    }

    /** A persisted push command returned by persistedPushCommands (the app acts on "invalidateToken"). */
    public static class PushCommand {
        public String command = "invalidateToken";
        public String idpRuntimeId;
        /** Filled from the known token when empty. */
        public String digest;
        public String serial;
        public String idpSerialNumber;

        public PushCommand() {
        }

        public PushCommand(String command, String idpSerialNumber, String serial) {
            this.command = command;
            this.idpSerialNumber = idpSerialNumber;
            this.serial = serial;
        }
    }
}
