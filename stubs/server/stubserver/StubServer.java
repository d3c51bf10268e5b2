/*
 * Stand-in for the app's backend: the six API hosts (every call a GET <prefix><Method>?<query>,
 * dispatched on the method name) and the IP-location lookup, plus the images, DASH manifests,
 * media, subtitles, licence endpoint and language pack their replies point at. State is kept in
 * memory, seeded from stubs/server/seed.json. Binds 127.0.0.1 only; run from the repo root with
 * "java stubs/server/stubserver/StubServer.java 8089" or start in-process with start(port).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

    private static final int MEDIA_BYTES = 2048;
    private static final String SRT = "1\n00:00:01,000 --> 00:00:04,000\nSubtitle line one\n\n"
            + "2\n00:00:05,000 --> 00:00:08,000\nSubtitle line two\n\n";

    private final Map<String, Object> mSeed;
    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, Code> mCodes = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBase;
    private boolean mLog;

    /** A user account. */
    private static class Account {
        String mEmail, mPassword, mTempPassword, mTempCode, mFacebookToken, mPushDeviceId;
        boolean mNeedsLegals, mHdUpgrade;
        int mCredits, mUserLevel, mRegistrationType;
        final Map<Integer, Integer> mOwned = new LinkedHashMap<>();
        final List<Map<String, Object>> mForced = new ArrayList<>();
        final List<Map<String, Object>> mNotifications = new ArrayList<>();
        final List<Object> mCreditDates = new ArrayList<>();
        final Set<String> mVouchers = new HashSet<>();
        final Map<String, String> mDownloadStates = new HashMap<>();
    }

    /** A session: its account and when it expires. */
    private static class Session {
        Account mAccount;
        long mExpires;
    }

    /** A one-time download or licence code. */
    private static class Code {
        Account mAccount;
        Map<String, Object> mTitle;
        String mEpisode;
        boolean mLicence;
    }

    /** An error reply: its ResponseCode and ErrorMessage. */
    private static class ApiError extends RuntimeException {
        final int mCode;

        ApiError(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    @SuppressWarnings("unchecked")
    private StubServer() throws IOException {
        mSeed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        for (Object u : list(mSeed, "users")) {
            Map<String, Object> m = (Map<String, Object>) u;
            Account a = newAccount(str(m, "email"), str(m, "password"), m.get("facebookToken") != null ? 2 : 1);
            a.mTempPassword = str(m, "temporaryPassword");
            a.mTempCode = str(m, "temporaryPasswordCode");
            a.mFacebookToken = str(m, "facebookToken");
            a.mNeedsLegals = bool(m, "needsLegals");
            a.mHdUpgrade = bool(m, "hdUpgrade");
            a.mCredits = num(m, "credits");
            a.mUserLevel = num(m, "userLevel");
            Map<String, Object> owned = (Map<String, Object>) m.get("owned");
            if (owned != null) {
                for (Map.Entry<String, Object> e : owned.entrySet()) {
                    a.mOwned.put(Integer.parseInt(e.getKey()), ((Number) e.getValue()).intValue());
                }
            }
            mAccounts.put(a.mEmail.toLowerCase(), a);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.mLog = true;
        System.out.println("Stub server at " + server.getBaseUrl());
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.createContext("/", server::handle);
        server.mBase = "http://127.0.0.1:" + server.getPort() + "/";
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return mBase;
    }

    /** Test hook: every live session expires now, so a call that carries one gets 40011. */
    public synchronized void expireSessions() {
        for (Session s : mSessions.values()) {
            s.mExpires = 0;
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String type = "application/octet-stream";
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith("/img/")) {
                body = png(name);
                type = "image/png";
            } else if (path.startsWith("/media/")) {
                // Any media path that is not a manifest gets MEDIA_BYTES of zero bytes in this
                // stub, whatever its name. The reply is labelled video/mp4, but it is not a
                // decodable MP4, which would begin with its ftyp box.
                body = name.endsWith(".mpd") ? mpd(name.substring(0, name.length() - 4)) : new byte[MEDIA_BYTES];
                type = name.endsWith(".mpd") ? "application/dash+xml" : "video/mp4";
            } else if (path.startsWith("/subs/")) {
                // Every subtitle path gets the same two SRT cues in this stub. The title and
                // language named in the file name are ignored.
                body = SRT.getBytes(StandardCharsets.UTF_8);
                type = "application/x-subrip";
            } else if (path.startsWith("/license")) {
                // The licence request body is read and discarded, and every request gets the same
                // fixed bytes. A Widevine licence server would answer each challenge with a
                // licence message built for it, so a Widevine client cannot use this reply as a
                // licence.
                ex.getRequestBody().readAllBytes();
                body = "stub-licence".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/lang/")) {
                body = Files.readAllBytes(Paths.get("src/main/assets", name));
            } else {
                body = Json.write(api(name, query(ex.getRequestURI().getRawQuery())), mBase).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
        } catch (Exception e) {
            status = 404;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        if (mLog) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + (type.startsWith("application/json") ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes"));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Runs one API method; errors become replies with their code. Every reply gets a new Nonce. */
    private synchronized Map<String, Object> api(String method, Map<String, String> q) {
        Map<String, Object> r;
        try {
            r = call(method, q);
        } catch (ApiError e) {
            r = reply(e.mCode, "ErrorMessage", e.getMessage());
        } catch (RuntimeException e) {
            r = reply(20000, "ErrorMessage", "Server error: " + e);
        }
        if (!method.equals("mylocation")) {
            r.put("Nonce", token());
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Map<String, String> q) throws ApiError {
        if (method.equals("mylocation")) {
            // This stub ignores the address the request comes from. If the SHA-512 hash of
            // locationUser, timestamp and locationPassword matches, it answers with the seeded
            // ipCountry, unlike an IP-location lookup, which derives the country from the caller's
            // address.
            String hash = sha512(str(mSeed, "locationUser") + q.get("timestamp") + str(mSeed, "locationPassword"));
            return hash.equals(q.get("hash")) ? map("countryShort", str(mSeed, "ipCountry")) : map("ErrorMessage", "Invalid hash");
        }
        if (method.equals("GetAPIKey")) {
            String country = String.valueOf(q.get("country")).toUpperCase();
            if (empty(q.get("masterApiKey"))) {
                throw new ApiError(30001, "Invalid API key");
            }
            if (!list(mSeed, "countries").contains(country)) {
                throw new ApiError(40010, "Invalid country code");
            }
            return reply(10000, "ApiKey", apiKey(country), "WhiteLabelCampaign", mSeed.get("whiteLabelCampaign"));
        }
        String country = country(q.containsKey("apiKey") ? q.get("apiKey") : q.get("ApiKey"));
        if (method.equals("RenewSession")) {
            Session s = mSessions.remove(q.get("session"));
            if (s == null) {
                throw new ApiError(40001, "Invalid session");
            }
            return reply(10000, "SessionId", newSession(s.mAccount));
        }
        // Every call that carries a session needs a live one. An unknown session gets 40001, not
        // 40011: the app answers 40011 with RenewSession, and a failed renewal would loop.
        Account a = null;
        if (q.containsKey("session")) {
            Session s = mSessions.get(q.get("session"));
            if (s == null) {
                throw new ApiError(40001, "Invalid session");
            }
            if (s.mExpires < System.currentTimeMillis()) {
                throw new ApiError(40011, "Session expired");
            }
            a = s.mAccount;
        }
        switch (method) {
            case "Login":
            case "FacebookLogin": {
                if (method.equals("Login")) {
                    a = mAccounts.get(decode(q.get("email")).toLowerCase());
                    if (a == null) {
                        throw new ApiError(40005, "Invalid username or password");
                    }
                    if (a.mPassword == null && a.mTempPassword == null) {
                        throw new ApiError(40072, "Facebook login required");
                    }
                    if (q.get("password").equals(a.mTempPassword)) {
                        Map<String, Object> r = loginReply(a, 10003);
                        r.put("TemporaryPasswordCode", a.mTempCode);
                        return r;
                    }
                    if (!q.get("password").equals(a.mPassword)) {
                        throw new ApiError(40003, "Wrong password");
                    }
                } else {
                    a = byToken(q.get("accessToken"));
                    if (a == null) {
                        throw new ApiError(40005, "Unknown Facebook account");
                    }
                }
                int code = a.mNeedsLegals ? 10008 : 10000;
                int added = 0;
                if (!empty(q.get("voucherCode"))) {
                    try {
                        added = redeem(a, q.get("voucherCode"));
                    } catch (ApiError e) {
                        code = 10004;
                    }
                }
                Map<String, Object> r = loginReply(a, code);
                r.put("AdditionalCredits", added);
                return r;
            }
            case "RegisterUser":
            case "FacebookRegister": {
                String token = q.get("accessToken");
                if (method.equals("RegisterUser")) {
                    String email = decode(q.get("email"));
                    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                        throw new ApiError(40008, "Invalid email format");
                    }
                    a = newAccount(email, newPassword(q.get("password"), q.get("confirmPassword")), 1);
                } else {
                    if (empty(token)) {
                        throw new ApiError(40005, "Facebook token required");
                    }
                    if (byToken(token) != null) {
                        throw new ApiError(40016, "Account exists");
                    }
                    String email = str((Map<String, Object>) mSeed.get("facebookEmails"), token);
                    a = newAccount(email != null ? email : token + "@facebook.example", null, 2);
                    a.mFacebookToken = token;
                }
                if (!"true".equals(q.get("ageChecked"))) {
                    throw new ApiError(40015, "Age not checked");
                }
                LocalDate adult = LocalDate.now().minusYears(18);
                if (Integer.parseInt(q.get("year")) * 12 + Integer.parseInt(q.get("month")) > adult.getYear() * 12 + adult.getMonthValue()) {
                    throw new ApiError(40015, "Under 18");
                }
                if (!"true".equals(q.get("acceptTC"))) {
                    throw new ApiError(40014, "Terms declined");
                }
                if (!"true".equals(q.get("acceptPrivacy"))) {
                    throw new ApiError(40013, "Privacy policy declined");
                }
                if (mAccounts.containsKey(a.mEmail.toLowerCase())) {
                    throw new ApiError(40016, "Account exists");
                }
                if (!empty(q.get("voucherCode"))) {
                    redeem(a, q.get("voucherCode"));
                }
                mAccounts.put(a.mEmail.toLowerCase(), a);
                return loginReply(a, 10000);
            }
            case "ForgottenPassword":
                a = mAccounts.get(decode(q.get("Email")).toLowerCase());
                if (a == null) {
                    throw new ApiError(40005, "Unknown email");
                }
                a.mTempPassword = str(mSeed, "resetPassword");
                a.mTempCode = token();
                return reply(10000);
            case "ChangePassword":
                if (!q.get("oldPassword").equals(a.mPassword)) {
                    throw new ApiError(40003, "Wrong password");
                }
                a.mPassword = newPassword(q.get("newPassword"), q.get("confirmNewPassword"));
                a.mTempPassword = null;
                return reply(10000);
            case "ChangeTemporaryPassword":
                if (a.mTempCode == null || !a.mTempCode.equals(q.get("temporarypasswordcode"))) {
                    throw new ApiError(40002, "Invalid temporary password code");
                }
                a.mPassword = newPassword(q.get("newPassword"), q.get("confirmNewPassword"));
                a.mTempPassword = null;
                a.mTempCode = null;
                return reply(10000);
            case "AcceptLegals":
                if (String.valueOf(q.get("acceptance")).contains("false")) {
                    throw new ApiError(40014, "Terms declined");
                }
                a.mNeedsLegals = false;
                return reply(10000);
            case "GetCredits":
                return accountReply(a, 10000);
            case "RedeemVoucher": {
                int added = redeem(a, q.get("voucherCode"));
                Map<String, Object> r = accountReply(a, 10000);
                r.put("AdditionalCredits", added);
                return r;
            }
            case "ValidateVoucher": {
                Map<String, Object> v = voucher(q.get("voucherCode"));
                boolean valid = v != null && !bool(v, "Expired");
                // The app sums the hex digits of Response: even means valid.
                String hex = UUID.randomUUID().toString();
                int sum = 0;
                for (char c : hex.toCharArray()) {
                    sum += Math.max(0, Character.digit(c, 16));
                }
                if ((sum % 2 == 0) != valid) {
                    hex = hex.substring(0, hex.length() - 1) + Character.forDigit(Character.digit(hex.charAt(hex.length() - 1), 16) ^ 1, 16);
                }
                return reply(valid ? 10000 : 10004, "ErrorCode", valid ? 0 : 40004, "Response", hex, "VoucherDetail", valid
                        ? map("AccessLevel", num(v, "UserLevel"), "AccountUpgrade", bool(v, "HDUpgrade"), "NumberOfCredits", num(v, "Credits")) : null);
            }
            case "GetCreditExpirationDates":
                return reply(10000, "CreditDates", a.mCreditDates);
            case "GetContent": {
                int listType = Integer.parseInt(q.get("listType"));
                String genre = q.get("genre");
                List<Object> items = new ArrayList<>();
                for (Object o : list(mSeed, "titles")) {
                    Map<String, Object> t = (Map<String, Object>) o;
                    boolean main = isMain(t), owned = a.mOwned.containsKey(num(t, "ParentProductId"));
                    boolean wanted = listType == 1 ? main && owned : listType == 0 ? main && !owned : !main;
                    if (wanted && (empty(genre) || hasGenre(t, genre))) {
                        items.add(item(t, a));
                    }
                }
                String hash = Integer.toHexString(Json.write(items, "").hashCode());
                boolean changed = !hash.equals(q.get("contentHash"));
                Map<String, Object> r = reply(10000, "ContentChanged", changed,
                        "LastUpdatedBricks", mSeed.get("bricksUpdated"), "LastUpdatedFeatures", mSeed.get("featuresUpdated"));
                if (changed) {
                    r.put("ContentHash", hash);
                    r.put("ContentList", items);
                }
                return r;
            }
            case "GetGenres":
                return reply(10000, "GenreList", mSeed.get("genres"));
            case "GetFeaturedContent":
                return reply(10000, "FeatureList", mSeed.get("features"));
            case "GetBrickContent":
                return reply(10000, "BrickList", mSeed.get("bricks"));
            case "GetTheatreSkins":
                return reply(10000, "TheatreSkins", mSeed.get("theatreSkins"));
            case "GetThemeInfo":
                for (Object o : list(mSeed, "themes")) {
                    Map<String, Object> theme = (Map<String, Object>) o;
                    if (String.valueOf(theme.get("ThemeId")).equals(q.get("themeId"))) {
                        List<Object> items = new ArrayList<>();
                        for (Object id : list(theme, "ContentIds")) {
                            items.add(item(title(String.valueOf(id)), a));
                        }
                        return reply(10000, "Title", theme.get("Title"), "Description", theme.get("Description"),
                                "ThemeBannerUrl", theme.get("ThemeBannerUrl"), "ThemeBackgroundUrl", theme.get("ThemeBackgroundUrl"), "Content", items);
                    }
                }
                throw new ApiError(40025, "No content found");
            case "GetProductMetadata": {
                Map<String, Object> t = title(q.get("parentProductId"));
                Map<String, Object> metadata = new LinkedHashMap<>((Map<String, Object>) t.get("Metadata"));
                metadata.putIfAbsent("Packshots", packshots(num(t, "ParentProductId")));
                return reply(10000, "Metadata", metadata);
            }
            case "RedeemParentProducts": {
                Map<String, Object> grant = q.containsKey("forcedId") ? grant(a, q.get("forcedId")) : null;
                List<Object> codes = new ArrayList<>();
                for (String part : q.get("parentProductIds").split(",")) {
                    String[] p = part.split("-");
                    int id = Integer.parseInt(p[0].trim());
                    int definition = p.length > 1 ? Integer.parseInt(p[1].trim()) : 1;
                    int code = 10000;
                    Map<String, Object> t = find(p[0].trim());
                    if (t == null || !isMain(t)) {
                        code = 40025;
                    } else if (!bool(t, "IsAvailable", true)) {
                        code = 40044;
                    } else if (a.mOwned.containsKey(id)) {
                        code = 10002;
                        definition = a.mOwned.get(id);
                    } else if (grant != null && !list(grant, "ProductIds").contains((long) id)) {
                        code = 40026;
                    } else if ((grant != null ? num(grant, "CreditsAvailable") : a.mCredits) < 1) {
                        code = 40021;
                    } else {
                        definition = Math.max(1, Math.min(definition, num(t, "Definition")));
                        a.mOwned.put(id, definition);
                        if (grant == null) {
                            a.mCredits--;
                        } else {
                            grant.put("CreditsAvailable", num(grant, "CreditsAvailable") - 1);
                            if (num(grant, "CreditsAvailable") < 1) {
                                a.mForced.remove(grant);
                            }
                        }
                    }
                    codes.add(map("ParentProductId", id, "ResponseCode", code, "Definition", definition));
                }
                return reply(10000, "CreditsAvailable", a.mCredits, "ProductResponseCodes", codes);
            }
            case "ProductRedemptionRejection":
                a.mForced.remove(grant(a, q.get("forcedId")));
                return reply(10000);
            case "GetOneTimeDownloadCode":
            case "GetOneTimeLicenseCode": {
                Code c = new Code();
                c.mAccount = a;
                c.mTitle = playable(a, q.get("parentProductId"), q.get("episode"));
                c.mEpisode = q.get("episode");
                c.mLicence = method.equals("GetOneTimeLicenseCode");
                String code = token();
                mCodes.put(code, c);
                return reply(10000, "Code", code);
            }
            case "DownloadParentProduct": {
                Code c = mCodes.remove(q.get("code"));
                if (c == null || c.mLicence || c.mAccount != a) {
                    throw new ApiError(40006, "Invalid download request code");
                }
                return reply(10000, "ProductTracks", tracks(c.mTitle, c.mEpisode, true, false), "LinkExpiry", expiry());
            }
            case "StreamParentProduct": {
                Map<String, Object> t = playable(a, q.get("parentProductId"), q.get("episode"));
                return reply(10000, "ProductTracks", tracks(t, q.get("episode"), false, "1".equals(q.get("streamType"))),
                        "MovieId", num(t, "ParentProductId"), "LinkExpiry", expiry());
            }
            case "RequestLicenseUrl": {
                Code c = mCodes.remove(q.get("code"));
                if (c == null || !c.mLicence || c.mAccount != a) {
                    throw new ApiError(40007, "Invalid licence request code");
                }
                return reply(10000, "Url", "{base}license/cast", "CustomData", token(), "WidevineUrl", "{base}license");
            }
            case "UpdateDownloadState":
                a.mDownloadStates.put(q.get("parentProductId") + "-" + q.get("quality"), q.get("downloadState"));
                return reply(10000);
            case "GetNotifications":
                return reply(10000, "Notifications", a.mNotifications);
            case "NotificationReceived":
            case "NotificationOpened":
                for (Map<String, Object> n : a.mNotifications) {
                    if (String.valueOf(n.get("NotificationMessageId")).equals(q.get("notificationMessageId"))) {
                        n.put("Read", true);
                        return reply(10000);
                    }
                }
                return reply(10010, "ErrorMessage", "Invalid notification message");
            case "PushNotifications":
                a.mPushDeviceId = "true".equals(q.get("notificationsAllowed")) ? q.get("pushDeviceId") : null;
                return reply(10000);
            case "VersionCheck": {
                String version = q.get("appVersion");
                int status = compareVersions(version, str(mSeed, "minVersion")) < 0 ? 3
                        : compareVersions(version, str(mSeed, "currentVersion")) < 0 ? 2 : 1;
                return reply(10000, "AppSoftwareStatus", status);
            }
            case "GetRegistrationOptions":
                return reply(10000, "RegistrationOptions", mSeed.get("registrationOptions"));
            case "RequestAppWordingContent":
                return reply(10000, "UrlList", List.of(map("Url", "{base}lang/en.json", "Language", "EN")), "LastUpdated", mSeed.get("wordingUpdated"));
            case "GetLanguageOptionsAvailable": {
                List<Object> movie = new ArrayList<>();
                for (Object l : list(mSeed, "movieLanguages")) {
                    movie.add(map("Language", l));
                }
                return reply(10000, "UpToDate", "false", "ApplicationLanguage", List.of(map("Language", "EN")), "MovieLanguage", movie);
            }
            case "VideoUnlimitedCountrySupported":
            case "ResendVideoUnlimitedCodes":
                if (!list(mSeed, "videoUnlimitedCountries").contains(country)) {
                    throw new ApiError(30003, "Not supported in this country");
                }
                return reply(10000);
            default:
                throw new ApiError(20000, "Unknown method " + method);
        }
    }

    private Account newAccount(String email, String password, int registrationType) {
        Account a = new Account();
        a.mEmail = email;
        a.mPassword = password;
        a.mRegistrationType = registrationType;
        for (Object n : list(mSeed, "notifications")) {
            a.mNotifications.add(new LinkedHashMap<>(castMap(n)));
        }
        return a;
    }

    private Account byToken(String token) {
        for (Account a : mAccounts.values()) {
            if (a.mFacebookToken != null && a.mFacebookToken.equals(token)) {
                return a;
            }
        }
        return null;
    }

    private String newSession(Account a) {
        Session s = new Session();
        s.mAccount = a;
        s.mExpires = System.currentTimeMillis() + num(mSeed, "sessionSeconds") * 1000L;
        String id = token();
        mSessions.put(id, s);
        return id;
    }

    /** The reply to Login, FacebookLogin, RegisterUser and FacebookRegister, with a new session. */
    private Map<String, Object> loginReply(Account a, int code) {
        Map<String, Object> r = accountReply(a, code);
        r.put("Session", newSession(a));
        r.put("Email", a.mEmail);
        r.put("RegistrationType", a.mRegistrationType);
        return r;
    }

    private Map<String, Object> accountReply(Account a, int code) {
        List<Object> forced = new ArrayList<>();
        for (Map<String, Object> g : a.mForced) {
            List<Object> products = new ArrayList<>();
            for (Object id : list(g, "ProductIds")) {
                products.add(item(title(String.valueOf(id)), a));
            }
            forced.add(map("ForcedId", g.get("ForcedId"), "CreditsAvailable", g.get("CreditsAvailable"),
                    "RequiresConfirmation", bool(g, "RequiresConfirmation"), "AvailableProducts", products));
        }
        return reply(code, "CreditsAvailable", a.mCredits, "UserLevel", a.mUserLevel, "HDUpgrade", a.mHdUpgrade, "ForcedCredits", forced);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> voucher(String code) {
        for (Object v : list(mSeed, "vouchers")) {
            if (str((Map<String, Object>) v, "Code").equalsIgnoreCase(String.valueOf(code).trim())) {
                return (Map<String, Object>) v;
            }
        }
        return null;
    }

    /** Adds a voucher's credits, level and forced content to an account; returns the credits added. */
    private int redeem(Account a, String code) {
        Map<String, Object> v = voucher(code);
        if (v == null) {
            throw new ApiError(40004, "Invalid voucher code");
        }
        if (bool(v, "Expired")) {
            throw new ApiError(40019, "Voucher code expired");
        }
        if (!a.mVouchers.add(str(v, "Code"))) {
            throw new ApiError(40020, "Voucher code already used");
        }
        a.mCredits += num(v, "Credits");
        a.mUserLevel = Math.max(a.mUserLevel, num(v, "UserLevel"));
        a.mHdUpgrade |= bool(v, "HDUpgrade");
        if (v.get("Forced") != null) {
            a.mForced.add(new LinkedHashMap<>(castMap(v.get("Forced"))));
        }
        long expires = num(v, "ExpiryDays") > 0 ? System.currentTimeMillis() + num(v, "ExpiryDays") * 86400000L : 0;
        a.mCreditDates.add(map("Code", str(v, "Code"), "Date", expires, "NumCredits", num(v, "Credits")));
        return num(v, "Credits");
    }

    private Map<String, Object> grant(Account a, String forcedId) {
        for (Map<String, Object> g : a.mForced) {
            if (String.valueOf(g.get("ForcedId")).equals(forcedId)) {
                return g;
            }
        }
        throw new ApiError(40026, "Invalid redemption");
    }

    private Map<String, Object> find(String id) {
        for (Object t : list(mSeed, "titles")) {
            if (String.valueOf(castMap(t).get("ParentProductId")).equals(id)) {
                return castMap(t);
            }
        }
        return null;
    }

    private Map<String, Object> title(String id) {
        if (find(id) == null) {
            throw new ApiError(40025, "No content found");
        }
        return find(id);
    }

    private static boolean hasGenre(Map<String, Object> t, String genre) {
        for (Object g : list(t, "Genres")) {
            if (genre.equals(str(castMap(g), "Id")) || genre.equalsIgnoreCase(str(castMap(g), "LocalisedTitle"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMain(Map<String, Object> t) {
        return num(t, "ContentType") == 1 || num(t, "ContentType") == 2;
    }

    /** A title the account may play: owned if a film or series (bonus items are free), episode checked. */
    private Map<String, Object> playable(Account a, String id, String episode) {
        Map<String, Object> t = title(id);
        if (isMain(t) && !a.mOwned.containsKey(num(t, "ParentProductId"))) {
            throw new ApiError(40029, "Parent product not redeemed");
        }
        if (episode != null && !Arrays.asList(String.valueOf(t.get("Episodes")).split(",")).contains(episode)) {
            throw new ApiError(40025, "No such episode");
        }
        return t;
    }

    /** A catalogue entry as the app's parsers read it; ConsumerProduct marks it owned. */
    private Map<String, Object> item(Map<String, Object> t, Account a) {
        Map<String, Object> item = new LinkedHashMap<>(t);
        item.remove("Metadata");
        item.putIfAbsent("Packshots", packshots(num(t, "ParentProductId")));
        Integer definition = a == null ? null : a.mOwned.get(num(t, "ParentProductId"));
        if (definition != null) {
            item.put("ConsumerProduct", map("Definition", definition));
        }
        return item;
    }

    private static List<Object> packshots(int id) {
        return List.of(map("ThumbnailUrl", "{base}img/pack-" + id + "_200x300.png", "Width", 200, "Height", 300),
                map("ThumbnailUrl", "{base}img/pack-" + id + "_400x600.png", "Width", 400, "Height", 600));
    }

    /** Tracks for streaming (manifest, subtitles, cast) or download (manifest, videos, audio, subtitles). */
    private static List<Object> tracks(Map<String, Object> t, String episode, boolean download, boolean cast) {
        String name = num(t, "ParentProductId") + (episode == null ? "" : "e" + episode);
        boolean vr = num(t, "BonusType") == 6 || num(t, "BonusType") == 7;
        List<Object> tracks = new ArrayList<>();
        tracks.add(track(11, "{base}media/" + name + ".mpd", "", ""));
        if (download) {
            tracks.add(track(7, "{base}media/" + name + ".ismc", "", ""));
            for (String quality : new String[] {"240", "480", "720"}) {
                if (!quality.equals("720") || num(t, "Definition") == 2) {
                    tracks.add(track(1, "{base}media/" + name + "-video-" + quality + ".mp4", "", quality));
                }
            }
            for (String lang : String.valueOf(t.get("AudioLanguages")).split(",")) {
                if (!lang.isEmpty()) {
                    tracks.add(track(vr ? 10 : 2, "{base}media/" + name + (vr ? "-video-" : "-audio-") + lang.toLowerCase() + ".mp4", lang, ""));
                }
            }
        }
        for (String lang : String.valueOf(t.get("SubtitleLanguages")).split(",")) {
            if (!lang.isEmpty() && !lang.equals("null")) {
                tracks.add(track(4, "{base}subs/" + name + "-" + lang.toLowerCase() + ".srt", lang, ""));
            }
        }
        if (cast) {
            tracks.add(track(6, "{base}media/" + name + ".ism", "", ""));
        }
        return tracks;
    }

    private static Map<String, Object> track(int fileType, String url, String language, String quality) {
        Map<String, Object> track = map("FileType", fileType, "Url", url, "Language", language, "TotalBytes", MEDIA_BYTES);
        if (!quality.isEmpty()) {
            track.put("TrackQuality", quality);
        }
        return track;
    }

    /**
     * A static DASH manifest with one video and one audio Representation, each a single file; the
     * video is protected (Widevine), so a player asks the licence endpoint for its keys.
     */
    private byte[] mpd(String name) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT1M30S\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n"
                + " <Period id=\"0\" duration=\"PT1M30S\">\n"
                + "  <AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">\n"
                + "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>\n"
                + "   <Representation id=\"video-480\" bandwidth=\"800000\" codecs=\"avc1.4d401e\" width=\"854\" height=\"480\">"
                + "<BaseURL>" + mBase + "media/" + name + "-video-480.mp4</BaseURL></Representation>\n"
                + "  </AdaptationSet>\n"
                + "  <AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">\n"
                + "   <Representation id=\"audio-en\" bandwidth=\"128000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\">"
                + "<BaseURL>" + mBase + "media/" + name + "-audio-en.mp4</BaseURL></Representation>\n"
                + "  </AdaptationSet>\n"
                + " </Period>\n"
                + "</MPD>\n";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /** A solid-colour PNG; "name_WxH.png" sets the size (default 200x300), the name the colour. */
    private static byte[] png(String name) throws IOException {
        Matcher m = Pattern.compile("(\\d{1,4})x(\\d{1,4})\\.png$").matcher(name);
        boolean sized = m.find();
        BufferedImage image = new BufferedImage(sized ? Integer.parseInt(m.group(1)) : 200, sized ? Integer.parseInt(m.group(2)) : 300, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), name.hashCode() & 0x7F7F7F | 0x404040);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String country(String apiKey) {
        for (Object c : list(mSeed, "countries")) {
            if (apiKey(String.valueOf(c)).equals(apiKey)) {
                return String.valueOf(c);
            }
        }
        throw new ApiError(30001, "Invalid API key");
    }

    /** The API key of a country; the same on every run, so keys outlive a restart. */
    private static String apiKey(String country) {
        return "AK" + country + Integer.toHexString(("stub-" + country).hashCode());
    }

    private static String newPassword(String password, String confirm) {
        if (password == null || password.length() < 6) {
            throw new ApiError(40009, "Password must have at least 6 characters");
        }
        if (!password.equals(confirm)) {
            throw new ApiError(40024, "Passwords do not match");
        }
        return password;
    }

    private static int compareVersions(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = String.valueOf(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? versionPart(x[i]) : 0, i < y.length ? versionPart(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        return part.matches("\\d{1,9}") ? Integer.parseInt(part) : 0;
    }

    private static String expiry() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + 86400000L));
    }

    private static String sha512(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    private static Map<String, Object> reply(int code, Object... pairs) {
        Map<String, Object> reply = map("ResponseCode", code);
        reply.putAll(map(pairs));
        return reply;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        return m.get(key) == null ? List.of() : (List<Object>) m.get(key);
    }

    private static String str(Map<String, Object> m, String key) {
        return m == null || m.get(key) == null ? null : String.valueOf(m.get(key));
    }

    private static int num(Map<String, Object> m, String key) {
        return m.get(key) instanceof Number ? ((Number) m.get(key)).intValue() : 0;
    }

    private static boolean bool(Map<String, Object> m, String key) {
        return bool(m, key, false);
    }

    private static boolean bool(Map<String, Object> m, String key, boolean fallback) {
        return m.get(key) instanceof Boolean ? (Boolean) m.get(key) : fallback;
    }

    /** Minimal JSON: objects become LinkedHashMaps, arrays Lists, integers Longs. */
    static final class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        /** Writes a value; "{base}" in strings becomes base. */
        static String write(Object value, String base) {
            StringBuilder sb = new StringBuilder();
            write(sb, value, base);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value, String base) {
            if (value instanceof Map) {
                sb.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (sb.charAt(sb.length() - 1) != '{') {
                        sb.append(',');
                    }
                    write(sb, String.valueOf(e.getKey()), base);
                    sb.append(':');
                    write(sb, e.getValue(), base);
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                for (Object o : (List<?>) value) {
                    if (sb.charAt(sb.length() - 1) != '[') {
                        sb.append(',');
                    }
                    write(sb, o, base);
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).replace("{base}", base).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(value);
            }
        }

        private Object value() {
            skip();
            char c = mText.charAt(mPos);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                mPos++;
                while (skip() != '}') {
                    String key = string();
                    skip();
                    mPos++;
                    m.put(key, value());
                    if (skip() == ',') {
                        mPos++;
                    }
                }
                mPos++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                mPos++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') {
                        mPos++;
                    }
                }
                mPos++;
                return l;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-.eE0123456789".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String n = mText.substring(start, mPos);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            mPos++;
            for (char c; (c = mText.charAt(mPos++)) != '"'; ) {
                if (c == '\\') {
                    c = mText.charAt(mPos++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16);
                        mPos += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private char skip() {
            while (Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
            return mText.charAt(mPos);
        }
    }
}
