/*
 * Part of the local replacement for the app's servers (mtconn, tc cloud service, mtc update/logo
 * pages, NTP), which cannot be reached here; the real server's console is not rebuilt.
 * This file is the token side (NDApi): activation by secretKey, push
 * enrolment, persisted push commands, push-auth answers and self-help activation.
 */
package localserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import localserver.ReplacementServer.ApiError;
import localserver.ReplacementServer.PushAuth;

class MtconnService {

    private final ServerConfig config;
    private final LongSupplier clock;
    private final Map<String, ServerConfig.Token> tokens = new LinkedHashMap<>();
    private final List<ServerConfig.User> users = new ArrayList<>();
    private final List<ServerConfig.PushCommand> pushCommands = new ArrayList<>();
    private final Map<String, PushAuth> pushAuths = new LinkedHashMap<>();
    /** nonce → ticket ts, pruned once outside the freshness window. */
    private final Map<String, Long> usedNonces = new LinkedHashMap<>();
    private int issuedCount;

    MtconnService(ServerConfig config, LongSupplier clock) {
        this.config = config;
        this.clock = clock;
        config.tokens.forEach(this::addToken);
        config.users.forEach(this::addUser);
        config.pushCommands.forEach(this::queuePushCommand);
    }

    private static String key(String idpSerialNumber, String serial) {
        return idpSerialNumber + "\n" + serial;
    }

    synchronized ServerConfig.Token addToken(ServerConfig.Token t) {
        if (isEmpty(t.idpSerialNumber) || isEmpty(t.serial) || isEmpty(t.seed) || t.seedBytes().length == 0) {
            throw new IllegalArgumentException("token needs idpSerialNumber, serial and a hex seed");
        }
        if (!isEmpty(t.secretKey)) {
            int n = ServerCrypto.utf8(t.secretKey).length;
            if (n != 16 && n != 24 && n != 32) {
                throw new IllegalArgumentException("secretKey must be 16, 24 or 32 bytes: " + t.serial);
            }
        } else {
            t.activated = true;
        }
        if (tokens.putIfAbsent(key(t.idpSerialNumber, t.serial), t) != null) {
            throw new IllegalArgumentException("duplicate token " + t.idpSerialNumber + "/" + t.serial);
        }
        return t;
    }

    synchronized ServerConfig.Token getToken(String idpSerialNumber, String serial) {
        return tokens.get(key(idpSerialNumber, serial));
    }

    synchronized void addUser(ServerConfig.User u) {
        if (isEmpty(u.tenantId) || isEmpty(u.loginName)) {
            throw new IllegalArgumentException("user needs tenantId and loginName");
        }
        users.add(u);
    }

    /** Queues a command for persistedPushCommands; an invalidateToken also retires the token on this side. */
    synchronized void queuePushCommand(ServerConfig.PushCommand c) {
        ServerConfig.Token t = getToken(c.idpSerialNumber, c.serial);
        if (isEmpty(c.digest) && t != null) {
            c.digest = t.digest();
        }
        if ("invalidateToken".equalsIgnoreCase(c.command) && t != null) {
            t.removed = true;
        }
        pushCommands.add(c);
    }

    /** Starts a push authentication for a known token and builds the payload the app would receive. */
    synchronized PushAuth createPushAuth(String idpSerialNumber, String serial) {
        ServerConfig.Token t = getToken(idpSerialNumber, serial);
        if (t == null) {
            throw new IllegalArgumentException("unknown token " + idpSerialNumber + "/" + serial);
        }
        PushAuth a = new PushAuth();
        a.pushAuthId = UUID.randomUUID().toString();
        a.idpRuntimeId = UUID.randomUUID().toString();
        a.idpSerialNumber = idpSerialNumber;
        a.serial = serial;
        JsonObject params = new JsonObject();
        params.addProperty("pushAuthId", a.pushAuthId);
        params.addProperty("digest", t.digest());
        params.addProperty("serial", serial);
        params.addProperty("idpSerialNumber", idpSerialNumber);
        JsonObject msg = new JsonObject();
        msg.addProperty("command", "pushAuth");
        msg.addProperty("idpRuntimeId", a.idpRuntimeId);
        msg.add("params", params);
        a.payload = Base64.getUrlEncoder().encodeToString(msg.toString().getBytes(StandardCharsets.UTF_8));
        pushAuths.put(a.pushAuthId, a);
        return a;
    }

    synchronized PushAuth getPushAuth(String pushAuthId) {
        return pushAuths.get(pushAuthId);
    }

    /** GET activate?jsonActivation= : bind a pending token to the device and hand over its seed. */
    synchronized JsonElement activate(JsonObject req) {
        ApiError.refuseIf(!"activateToken".equals(str(req, "command")), -12, "unsupported command");
        String idp = str(req, "idpSerialNumber");
        JsonObject params = obj(req, "params");
        String hash = str(params, "secretKeyHash");
        ApiError.refuseIf(isEmpty(idp) || isEmpty(hash), -3, "idpSerialNumber and secretKeyHash are required");
        ServerConfig.Token t = null;
        for (ServerConfig.Token c : tokens.values()) {
            if (c.idpSerialNumber.equals(idp) && !isEmpty(c.secretKey)
                    && ServerCrypto.secretKeyHash(c.secretKey).equals(hash)) {
                t = c;
                break;
            }
        }
        ApiError.refuseIf(t == null, -1, "no token waits for activation with this key");
        ApiError.refuseIf(t.removed, -4001, "token removed");
        ApiError.refuseIf(t.activated, -30, "token already activated");
        t.activated = true;
        t.boundDeviceId = str(params, "deviceId");
        t.activationTime = clock.getAsLong();
        JsonObject r = new JsonObject();
        r.addProperty("serial", t.serial);
        r.addProperty("crypto", t.crypto);
        r.addProperty("encryptedSeed", ServerCrypto.encryptSeed(t.secretKey, t.seedBytes()));
        r.addProperty("timeStep", t.timeStep);
        r.addProperty("passwordLength", t.passwordLength);
        r.addProperty("expireTime", t.expireTime);
        if (t.tenantId != null) {
            r.addProperty("tenantId", t.tenantId);
        }
        return r;
    }

    /** Finds the token of an enrolment or push answer and checks digest, state and device binding. */
    private ServerConfig.Token identify(String idp, String serial, String digest, String deviceId) {
        ServerConfig.Token t = getToken(idp, serial);
        ApiError.refuseIf(t == null, -1, "unknown token");
        ApiError.refuseIf(t.removed, -4001, "token removed");
        ApiError.refuseIf(digest == null || !t.digest().equalsIgnoreCase(digest), -14, "token digest does not match");
        ApiError.refuseIf(!t.activated, -10, "token is not activated");
        ApiError.refuseIf(!isEmpty(t.boundDeviceId) && !t.boundDeviceId.equals(deviceId), -11, "token is bound to another device");
        return t;
    }

    /** GET checkEnrollment?jsonEnrollment= : success when the token still needs enrolling, -2 when done. */
    synchronized JsonElement checkEnrollment(JsonObject req) {
        String deviceId = str(req, "deviceId");
        ServerConfig.Token t = identify(str(req, "idpSerialNumber"), str(req, "serial"), str(req, "digest"), deviceId);
        ApiError.refuseIf(t.enrolled && deviceId != null && deviceId.equals(t.enrolledDeviceId), -2, "already enrolled");
        return null;
    }

    /** POST enroll: remember where push messages for this token go. */
    synchronized JsonElement enroll(JsonObject req) {
        String deviceId = str(req, "deviceId");
        ServerConfig.Token t = identify(str(req, "idpSerialNumber"), str(req, "serial"), str(req, "digest"), deviceId);
        String receiver = str(req, "pushReceiverId");
        ApiError.refuseIf(isEmpty(receiver) || isEmpty(deviceId), -3, "deviceId and pushReceiverId are required");
        t.enrolled = true;
        t.enrolledDeviceId = deviceId;
        t.pushReceiverId = receiver;
        t.pushPlatformType = req.has("pushPlatformType") ? req.get("pushPlatformType").getAsInt() : 0;
        t.enrollTime = req.has("enrollTime") ? req.get("enrollTime").getAsLong() : clock.getAsLong();
        return null;
    }

    /** POST persistedPushCommands: the queued commands of the listed tokens. */
    synchronized JsonElement persistedPushCommands(JsonObject req) {
        JsonArray out = new JsonArray();
        JsonArray list = req.has("tokens") && req.get("tokens").isJsonArray() ? req.getAsJsonArray("tokens") : new JsonArray();
        for (ServerConfig.PushCommand c : pushCommands) {
            for (JsonElement e : list) {
                JsonObject ti = e.getAsJsonObject();
                if (eq(c.idpSerialNumber, str(ti, "idpSerialNumber")) && eq(c.serial, str(ti, "serial"))
                        && (isEmpty(c.digest) || c.digest.equalsIgnoreCase(str(ti, "tokenDigest")))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("command", c.command);
                    o.addProperty("idpRuntimeId", c.idpRuntimeId);
                    o.addProperty("digest", isEmpty(c.digest) ? str(ti, "tokenDigest") : c.digest);
                    o.addProperty("serial", c.serial);
                    o.addProperty("idpSerialNumber", c.idpSerialNumber);
                    o.add("params", new JsonObject());
                    out.add(o);
                    break;
                }
            }
        }
        JsonObject r = new JsonObject();
        r.add("tokenPushCommands", out);
        return r;
    }

    /** POST requestIdp: a push-auth answer signed with a symmetric ticket. */
    synchronized JsonElement requestIdp(JsonObject req) {
        ServerConfig.Token t = identify(str(req, "idpSerialNumber"), str(req, "tokenSerial"),
                str(req, "tokenDigest"), str(req, "tokenDeviceId"));
        ApiError.refuseIf(!"respondPushAuth".equals(str(req, "command")), -12, "unsupported command");
        checkTicket(t, obj(req, "symmetricTicket"));
        JsonObject params = obj(req, "params");
        String pushAuthId = str(params, "pushAuthId");
        String runtimeId = str(req, "idpRuntimeId");
        ApiError.refuseIf(isEmpty(pushAuthId), -3, "pushAuthId is required");
        PushAuth a = pushAuths.get(pushAuthId);
        if (a == null) {
            // Not started through createPushAuth (e.g. a payload crafted by hand): record it all the same.
            a = new PushAuth();
            a.pushAuthId = pushAuthId;
            a.idpRuntimeId = runtimeId;
            a.idpSerialNumber = t.idpSerialNumber;
            a.serial = t.serial;
            pushAuths.put(pushAuthId, a);
        } else if (!eq(a.idpRuntimeId, runtimeId) || !eq(a.serial, t.serial) || !eq(a.idpSerialNumber, t.idpSerialNumber)) {
            throw new ApiError(-14, "push auth belongs to another session or token");
        } else if (a.accepted != null) {
            throw new ApiError(-2, "push auth already answered");
        }
        a.accepted = params.has("accepted") && params.get("accepted").getAsBoolean();
        a.answeredAt = clock.getAsLong();
        return new JsonPrimitive(a.accepted ? "accepted" : "rejected");
    }

    private void checkTicket(ServerConfig.Token t, JsonObject ticket) {
        long now = clock.getAsLong();
        usedNonces.values().removeIf(ts -> Math.abs(now - ts) > config.ticketWindowMs);
        String otk = str(ticket, "otk");
        String nonce = str(ticket, "nonce");
        long ts = ticket.has("ts") ? ticket.get("ts").getAsLong() : 0;
        if (!ServerCrypto.ticketMatches(t.seedBytes(), otk, ts, nonce)
                || Math.abs(now - ts) > config.ticketWindowMs || usedNonces.containsKey(nonce)) {
            throw new ApiError(-15, "invalid symmetric ticket");
        }
        usedNonces.put(nonce, ts);
    }

    /** POST form tenantId/loginName/password: issue a token; data is its JSON as a string. */
    synchronized JsonElement selfHelpActivate(Map<String, String> form) {
        String tenantId = form.get("tenantId");
        String loginName = form.get("loginName");
        ApiError.refuseIf(isEmpty(tenantId) || isEmpty(loginName), -3, "tenantId and loginName are required");
        ServerConfig.User u = null;
        for (ServerConfig.User c : users) {
            if (c.tenantId.equals(tenantId) && c.loginName.equals(loginName)) {
                u = c;
            }
        }
        ApiError.refuseIf(u == null, -16, "wrong login name or password");
        ApiError.refuseIf("disabled".equalsIgnoreCase(u.status), -18, "account out of service");
        ApiError.refuseIf("locked".equalsIgnoreCase(u.status), -17, "user locked");
        if (u.password == null || !u.password.equals(form.get("password"))) {
            if (++u.failures >= config.maxLoginFailures) {
                u.status = "locked";
            }
            throw new ApiError(-16, "wrong login name or password");
        }
        u.failures = 0;
        ServerConfig.Token t = new ServerConfig.Token(isEmpty(u.serviceId) ? tenantId : u.serviceId,
                null, ServerCrypto.hex(ServerCrypto.random(20)), null);
        do {
            t.serial = String.format("SH%08d", ++issuedCount);
        } while (getToken(t.idpSerialNumber, t.serial) != null);
        t.crypto = u.crypto;
        t.timeStep = u.timeStep;
        t.passwordLength = u.passwordLength;
        t.expireTime = u.expireTime;
        t.tenantId = tenantId;
        addToken(t);
        t.activationTime = clock.getAsLong();
        u.issuedSerials.add(t.serial);
        JsonObject r = new JsonObject();
        r.addProperty("seed", t.seed);
        r.addProperty("serial", t.serial);
        r.addProperty("timeStep", t.timeStep);
        r.addProperty("passwordLength", t.passwordLength);
        r.addProperty("crypto", t.crypto);
        if (t.expireTime > 0) {
            r.addProperty("expireTime", t.expireTime);
        }
        r.addProperty("cloudSyncEnabled", u.cloudSyncEnabled);
        return new JsonPrimitive(r.toString());
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
