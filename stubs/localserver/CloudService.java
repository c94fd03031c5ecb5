/*
 * Part of the local replacement for the app's servers (mtconn, tc cloud service, mtc update/logo
 * pages, NTP), which cannot be reached here; the real server's console is not rebuilt.
 * This file is the cloud backup service (CloudTokenServiceApi): WeChat-style
 * login, the PIN-wrapped main key (MkInfo) and the backed-up tokens, whose seeds are kept sealed
 * under the main key.
 */
package localserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import localserver.ReplacementServer.ApiError;

class CloudService {

    /** errorIds the app maps to 9909 / 9908 (util/DkError). */
    static final String ERROR_ID_INCORRECT_PIN = "d3e48516-f393-4cdc-b0c0-e99b84cf6a41";
    static final String ERROR_ID_SESSION_EXPIRED = "342d6a74-b3cf-4201-b1bc-468afe979ec6";

    static final int PIN_TYPE_USER_INPUT = 2;
    /** pinType after disablePin: the wrap is kept, but the app no longer asks for the PIN. */
    static final int PIN_TYPE_NONE = 1;

    private static class User {
        /** The main key, made when the account is first seen and kept for good. */
        final byte[] mk = ServerCrypto.random(16);
        int pinType;
        String encryptedMK;
        String mkDigest;
        /** digest → CloudToken JSON whose "seed" is hex(SM4(MK, seed)). */
        final Map<String, JsonObject> tokens = new LinkedHashMap<>();
    }

    private static class Session {
        String userId;
        long expiresAt;
    }

    private final ServerConfig config;
    private final LongSupplier clock;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    CloudService(ServerConfig config, LongSupplier clock) {
        this.config = config;
        this.clock = clock;
    }

    /** The user a login code maps to (stands in for the WeChat openid). */
    static String userIdForCode(String code) {
        return "wx_" + ServerCrypto.hex(ServerCrypto.sm3(ServerCrypto.utf8(code))).substring(0, 16);
    }

    /** login {code} → {sessionId}. */
    synchronized JsonElement login(JsonObject req) {
        String code = MtconnService.str(req, "code");
        ApiError.refuseIf(MtconnService.isEmpty(code), -3, "code is required");
        String userId = userIdForCode(code);
        users.computeIfAbsent(userId, k -> new User());
        Session s = new Session();
        s.userId = userId;
        s.expiresAt = clock.getAsLong() + config.sessionTtlMs;
        String sessionId = ServerCrypto.hex(ServerCrypto.random(16));
        sessions.put(sessionId, s);
        JsonObject r = new JsonObject();
        r.addProperty("sessionId", sessionId);
        return r;
    }

    /** Every call but login: the user of a live session, else the session-expired errorId. */
    private User user(String sessionId) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null || s.expiresAt < clock.getAsLong()) {
            sessions.remove(sessionId);
            throw new ApiError(-14, "session expired", ERROR_ID_SESSION_EXPIRED);
        }
        return users.get(s.userId);
    }

    private static JsonObject mkInfo(User u) {
        if (u.encryptedMK == null) {
            return null;
        }
        JsonObject r = new JsonObject();
        r.addProperty("pinType", u.pinType);
        r.addProperty("encryptedMK", u.encryptedMK);
        r.addProperty("digest", u.mkDigest);
        return r;
    }

    private static void checkPin(User u, String pin) {
        ApiError.refuseIf(ServerCrypto.unwrapMk(pin, u.encryptedMK, u.mkDigest) == null, -3, "incorrect PIN", ERROR_ID_INCORRECT_PIN);
    }

    private static void checkPinIfEnabled(User u, String pin) {
        if (u.pinType == PIN_TYPE_USER_INPUT) {
            checkPin(u, pin);
        }
    }

    private static void wrap(User u, String pin) {
        ApiError.refuseIf(MtconnService.isEmpty(pin), -3, "pinCode is required");
        u.encryptedMK = ServerCrypto.wrapMk(pin, u.mk);
        u.mkDigest = ServerCrypto.mkDigest(u.mk);
        u.pinType = PIN_TYPE_USER_INPUT;
    }

    /** mkInfo: null data while the user has never set a PIN. */
    synchronized JsonElement mkInfo(String sessionId) {
        return mkInfo(user(sessionId));
    }

    /** enablePin {pinCode}: wrap the user's MK under the PIN. */
    synchronized JsonElement enablePin(String sessionId, JsonObject req) {
        User u = user(sessionId);
        String pin = MtconnService.str(req, "pinCode");
        if (u.pinType == PIN_TYPE_USER_INPUT) {
            ApiError.refuseIf(ServerCrypto.unwrapMk(pin, u.encryptedMK, u.mkDigest) == null, -2, "a PIN is already set; use modifyPin");
            return mkInfo(u);
        }
        wrap(u, pin);
        return mkInfo(u);
    }

    /** modifyPin {pinCode, oldPinCode}: re-wrap the same MK under the new PIN. */
    synchronized JsonElement modifyPin(String sessionId, JsonObject req) {
        User u = user(sessionId);
        ApiError.refuseIf(u.encryptedMK == null, -10, "no PIN set");
        checkPin(u, MtconnService.str(req, "oldPinCode"));
        wrap(u, MtconnService.str(req, "pinCode"));
        return mkInfo(u);
    }

    /** disablePin {pinCode}: stop asking for the PIN; the wrap stays. */
    synchronized JsonElement disablePin(String sessionId, JsonObject req) {
        User u = user(sessionId);
        ApiError.refuseIf(u.encryptedMK == null, -10, "no PIN set");
        checkPinIfEnabled(u, MtconnService.str(req, "pinCode"));
        u.pinType = PIN_TYPE_NONE;
        return mkInfo(u);
    }

    /** verifyPin {pinCode}. */
    synchronized JsonElement verifyPin(String sessionId, JsonObject req) {
        User u = user(sessionId);
        ApiError.refuseIf(u.encryptedMK == null, -10, "no PIN set");
        checkPinIfEnabled(u, MtconnService.str(req, "pinCode"));
        return mkInfo(u);
    }

    /** backupToken {pinCode, tokenInfo}: upsert by digest, the seed sealed under MK. */
    synchronized JsonElement backupToken(String sessionId, JsonObject req) {
        User u = user(sessionId);
        checkPinIfEnabled(u, MtconnService.str(req, "pinCode"));
        JsonObject token = MtconnService.obj(req, "tokenInfo").deepCopy();
        byte[] seed;
        try {
            seed = ServerCrypto.unhex(MtconnService.str(token, "seed"));
        } catch (IllegalArgumentException e) {
            throw new ApiError(-3, "tokenInfo.seed must be hex");
        }
        ApiError.refuseIf(seed.length == 0, -3, "tokenInfo.seed is required");
        String digest = MtconnService.str(token, "digest");
        if (MtconnService.isEmpty(digest)) {
            digest = ServerCrypto.tokenDigest(seed, MtconnService.str(token, "serviceId"), MtconnService.str(token, "serial"));
            token.addProperty("digest", digest);
        }
        token.addProperty("seed", ServerCrypto.hex(ServerCrypto.sealSeed(u.mk, seed)));
        u.tokens.put(digest.toLowerCase(), token);
        return null;
    }

    /** tokenInfos {pinCode}: the stored tokens with plain hex seeds. */
    synchronized JsonElement tokenInfos(String sessionId, JsonObject req) {
        User u = user(sessionId);
        checkPinIfEnabled(u, MtconnService.str(req, "pinCode"));
        return plainTokens(u);
    }

    private static JsonArray plainTokens(User u) {
        JsonArray out = new JsonArray();
        for (JsonObject stored : u.tokens.values()) {
            JsonObject t = stored.deepCopy();
            t.addProperty("seed", ServerCrypto.hex(ServerCrypto.openSeed(u.mk, ServerCrypto.unhex(MtconnService.str(stored, "seed")))));
            t.addProperty("storedOnCloud", true);
            out.add(t);
        }
        return out;
    }

    /** deleteToken {digest}. */
    synchronized JsonElement deleteToken(String sessionId, JsonObject req) {
        User u = user(sessionId);
        String digest = MtconnService.str(req, "digest");
        ApiError.refuseIf(MtconnService.isEmpty(digest), -3, "digest is required");
        ApiError.refuseIf(u.tokens.remove(digest.toLowerCase()) == null, -1, "no such token");
        return null;
    }

    /** logout. */
    synchronized JsonElement logout(String sessionId) {
        user(sessionId);
        sessions.remove(sessionId);
        return null;
    }

    // ---- state for tests ----

    synchronized String sessionUserId(String sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? null : s.userId;
    }

    synchronized JsonObject getMkInfo(String userId) {
        User u = users.get(userId);
        return u == null ? null : mkInfo(u);
    }

    synchronized List<JsonObject> getTokens(String userId) {
        User u = users.get(userId);
        List<JsonObject> out = new ArrayList<>();
        if (u != null) {
            plainTokens(u).forEach(e -> out.add(e.getAsJsonObject()));
        }
        return out;
    }
}
