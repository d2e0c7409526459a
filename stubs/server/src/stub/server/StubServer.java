package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Backend stand-in for the tests: one in-memory store seeded from seed.json, served on
 * 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS) by the same handler (system property stub.ip picks
 * another loopback address).
 *
 * <p>Usage: {@code StubServer <seed.json> <target dir> <keystore.jks> <storepass>}
 *
 * <p>Requests are routed by the last path segment without ".action", whatever the host or the
 * folders before it. Parameters come from the query string and the form-encoded body (UTF-8).
 * Every reply is JSON: {@code {"errorCode":"ACK","errorMsg":"",...}} on success, or
 * {@code {"errorCode":"FAI","errorMsg":msg,"message":msg}} when a rule fails. The one exception:
 * a GET of a file stored by uploadServlet (multipart/form-data) returns its bytes.
 *
 * <p>To add an endpoint, put a lambda into {@link #ENDPOINTS} in {@link #registerEndpoints()}, or
 * in an area's own class (XxxEndpoints.register(), called at the end of registerEndpoints()).
 * Handlers run one at a time (under {@link #LOCK}), so they may read and change the store freely.
 */
public final class StubServer {

    /** One endpoint: request parameters in, JSON reply out (build it with ack() / fail()). */
    interface Endpoint {
        JsonObject handle(Map<String, String> p) throws Exception;
    }

    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    static final Map<String, Endpoint> ENDPOINTS = new LinkedHashMap<>();
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Date START = new Date();

    /** Profile keys of an account that getPatient returns and the update endpoints may set. */
    static final String[] PROFILE = {"accountNo", "fullName", "nickName", "sex", "birthday", "age",
            "marriage", "mobile", "pic", "memo", "cityName"};

    /**
     * Seeded data (accounts, orders, patients, doctors, voiceCalls, videoCalls, articles,
     * articleCatalogs, appointments, expresses, quotedOrders, medicalRecords: accountNo -> records);
     * changed in place. addMedicalRecordByPatient adds to medicalRecords; saveBrowseRecords adds browseRecords.
     */
    static JsonObject store;
    /** Last SMS code sent to each mobile. */
    static final Map<String, String> smsCodes = new HashMap<>();
    /** userSig handed out by a login -> accountNo. */
    static final Map<String, String> sessions = new HashMap<>();
    /** Mobiles whose code passed checkValiateCode with opt "register": updatePatient may create them. */
    static final Set<String> registering = new HashSet<>();
    /** Uploaded files by path ("/upload/1.jpg", "/media/<picType>/2.mp3" from uploadPic, and "/media/account/<name>" for avatars), served on GET. */
    static final Map<String, byte[]> uploads = new HashMap<>();
    /** The file parts of the multipart request being handled (set under LOCK). */
    static List<Part> requestFiles = new ArrayList<>();
    static int uploadSeq;
    static int medicalRecordSeq;
    static final JsonArray loginStats = new JsonArray();
    static final JsonArray smsActiveLogs = new JsonArray();
    /** The SMS outbox in the target dir: one "<mobile> <code>" line per code sent. */
    static File smsOutbox;
    /** Every request to a known endpoint: "<endpoint> k=v k=v " (params sorted), for the tests. */
    static File requestLog;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        if (args.length < 4) {
            System.out.println("usage: StubServer <seed.json> <target dir> <keystore.jks> <storepass>");
            System.exit(2);
        }
        try (Reader r = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            store = JsonParser.parseReader(r).getAsJsonObject();
        }
        // Each area's own data: seed-<area>.json beside seed.json, merged key by key.
        File[] areaSeeds = new File(args[0]).getAbsoluteFile().getParentFile()
                .listFiles((d, n) -> n.startsWith("seed-") && n.endsWith(".json"));
        Arrays.sort(areaSeeds);
        for (File f : areaSeeds) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                    store.add(e.getKey(), e.getValue());
                }
            }
        }
        // The seeded calls were "started" when the server came up.
        for (String kind : new String[] {"voiceCalls", "videoCalls"}) {
            for (Map.Entry<String, JsonElement> e : obj(store, kind).entrySet()) {
                e.getValue().getAsJsonObject().addProperty("callingTime", format(START));
            }
        }
        // The seeded appointments are dayOffset days after the server came up.
        for (JsonObject a : list("appointments")) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, a.get("dayOffset").getAsInt());
            a.addProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
        }
        registerEndpoints();

        HttpHandler handler = StubServer::handle;
        ExecutorService executor = Executors.newCachedThreadPool();
        SSLContext ssl = sslContext(args[2], args[3].toCharArray());
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        HttpServer http = null;
        HttpsServer https = null;
        try {
            http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        } catch (IOException e) {
            System.out.println("stub server: cannot bind " + ip + ":" + (http == null ? 80 : 443) + ": " + e);
            System.exit(1);
        }
        // Only once both ports are ours: a fresh SMS outbox for this run.
        File target = new File(args[1]);
        target.mkdirs();
        smsOutbox = new File(target, "stub-sms.txt");
        new FileOutputStream(smsOutbox).close();
        requestLog = new File(target, "stub-requests.log");
        new FileOutputStream(requestLog).close();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", handler);
        https.createContext("/", handler);
        http.setExecutor(executor);
        https.setExecutor(executor);
        http.start();
        https.start();
        System.out.println("stub server ready");
    }

    static SSLContext sslContext(String keystore, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ------------------------------------------------------------------ endpoints

    static void registerEndpoints() {
        ENDPOINTS.put("addUserLoginStat", p -> {
            JsonObject rec = params(p);
            rec.addProperty("time", format(new Date()));
            loginStats.add(rec);
            System.out.println("stub: login stat " + GSON.toJson(rec));
            return ack();
        });

        ENDPOINTS.put("addSmsActiveLog", p -> {
            JsonObject rec = params(p);
            rec.addProperty("time", format(new Date()));
            smsActiveLogs.add(rec);
            return ack();
        });

        ENDPOINTS.put("checkAppAuditing", p -> {
            JsonObject r = ack();
            r.addProperty("auditing", true);
            return r;
        });

        ENDPOINTS.put("sendMobileValidateCode", p -> {
            String mobile = p.getOrDefault("mobile", "").trim();
            if (!mobile.matches("\\d{11}")) {
                return fail("手机号格式不正确");
            }
            // opt: register, forgetPassword, bindMobile, EditMobile, registerComplete, loginFromPatient
            String opt = p.getOrDefault("opt", "");
            JsonObject account = find("accounts", "mobile", mobile);
            if ("register".equals(opt) && account != null) {
                return fail("该手机号已注册");
            }
            if ("forgetPassword".equals(opt) && account == null) {
                return fail("该手机号未注册");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            smsCodes.put(mobile, code);
            try (OutputStream out = new FileOutputStream(smsOutbox, true)) {
                out.write((mobile + " " + code + "\n").getBytes(StandardCharsets.UTF_8));
            }
            System.out.println("stub: sms " + mobile + " " + code + " (opt=" + opt + ")");
            JsonObject r = ack();
            if (account != null) {
                r.addProperty("accountNo", str(account, "accountNo"));
            }
            return r;
        });

        ENDPOINTS.put("checkValiateCode", p -> {
            if (!codeOk(p)) {
                return fail("验证码错误");
            }
            if ("register".equals(p.get("opt"))) {
                registering.add(p.get("mobile").trim());
            }
            return ack();
        });

        ENDPOINTS.put("loginByMobile", p -> {
            if (!codeOk(p)) {
                return fail("验证码错误");
            }
            JsonObject account = find("accounts", "mobile", p.get("mobile").trim());
            if (account == null) {
                return fail("该手机号未注册");
            }
            return loginReply(account);
        });

        // There is no WeChat server here, so no auth code can be resolved.
        ENDPOINTS.put("parseAppUserInfo", p -> fail("微信授权码无效"));

        ENDPOINTS.put("loginByWeixin", p -> {
            String unionId = p.getOrDefault("unionId", "").trim();
            JsonObject account = unionId.isEmpty() ? null : find("accounts", "unionId", unionId);
            if (account == null) {
                return fail("该微信未绑定账号");
            }
            return loginReply(account);
        });

        ENDPOINTS.put("getPatientDoctors", p -> {
            JsonObject r = ack();
            r.add("doctors", store.getAsJsonArray("doctors").deepCopy());
            return r;
        });

        ENDPOINTS.put("getSupplierAccountBalance", p -> {
            String accountNo = p.getOrDefault("fromAccountNo", "").trim();
            JsonObject account = accountNo.isEmpty() ? null : find("accounts", "accountNo", accountNo);
            if (account == null) {
                return fail("账号不存在");
            }
            int orderNum = 0;
            BigDecimal total = BigDecimal.ZERO;
            for (JsonObject order : list("orders")) {
                if (accountNo.equals(str(order, "doctorAccountNo"))) {
                    orderNum++;
                    total = total.add(new BigDecimal(str(order, "amount")));
                }
            }
            JsonObject r = ack();
            r.addProperty("orderNum", String.valueOf(orderNum));
            r.addProperty("totalIncome", total.setScale(2, RoundingMode.HALF_UP).toPlainString());
            r.addProperty("weixinBinded", account.has("weixinBinded") ? account.get("weixinBinded").getAsInt() : 0);
            r.addProperty("wxNickname", str(account, "wxNickname"));
            r.addProperty("withdrawWay", str(account, "withdrawWay"));
            return r;
        });

        ENDPOINTS.put("getDoctorVoiceCommChatInfo", p -> callInfo("voiceCalls", p.get("orderNo")));
        ENDPOINTS.put("getDoctorVedioWorkTimeChatInfo", p -> callInfo("videoCalls", p.get("detailId")));

        // Forgot password (ForgetPasswordActivity, ValidateCodeActivity): mobile, validateCode, password.
        ENDPOINTS.put("updatePasswordV2", p -> {
            JsonObject account = find("accounts", "mobile", p.getOrDefault("mobile", "").trim());
            if (account == null) {
                return fail("该手机号未注册");
            }
            if (!codeOk(p)) {
                return fail("验证码错误");
            }
            String password = p.getOrDefault("password", "");
            if (password.trim().length() < 6) {
                return fail("请设置不少于6位登录密码");
            }
            account.addProperty("password", password);
            return withAccountNo(ack(), account);
        });

        // BindMobileActivity: accountNo, mobile, validateCode, newPassword; replies like a login.
        ENDPOINTS.put("bindMobile", p -> {
            JsonObject account = account(first(p, "accountNo", "fromAccountNo"));
            if (account == null) {
                return fail("账号不存在");
            }
            JsonObject error = changeMobile(account, p);
            if (error != null) {
                return error;
            }
            String password = first(p, "newPassword", "password");
            if (!password.isEmpty()) {
                account.addProperty("password", password);
            }
            return withAccountNo(loginReply(account), account);
        });

        // An account's profile, or (PatientListFragment: fromAccountNo, doctorAccountNo) a seeded patient.
        ENDPOINTS.put("getPatient", p -> {
            JsonObject account = account(first(p, "fromAccountNo", "accountNo"));
            JsonObject patient = find("patients", "accountNo", first(p, "fromAccountNo", "accountNo"));
            if (account == null && patient != null) {
                return withAll(ack(), patient);
            }
            if (account == null) {
                return fail("账号不存在");
            }
            JsonObject r = ack();
            for (String key : PROFILE) {
                if (account.has(key)) {
                    r.add(key, account.get(key).deepCopy());
                }
            }
            if (!account.has("fullName")) {
                r.addProperty("fullName", str(account, "name"));
            }
            return r;
        });

        // RegisterActivity: fromAccountNo (the typed name, the mobile by default), password, fullName,
        // sex, marriage, birthday, mobile, pic. An unknown account is created when its mobile passed
        // checkValiateCode with opt "register"; the mobile itself changes only with a code.
        ENDPOINTS.put("updatePatient", p -> {
            String name = first(p, "fromAccountNo", "accountNo");
            JsonObject account = account(name);
            if (account == null) {
                String mobile = p.getOrDefault("mobile", "").trim();
                if (!registering.contains(mobile)) {
                    return fail("账号不存在");
                }
                if (find("accounts", "mobile", mobile) != null) {
                    return fail("该手机号已注册");
                }
                account = new JsonObject();
                account.addProperty("accountNo", nextAccountNo());
                account.addProperty("mobile", mobile);
                if (!name.isEmpty()) {
                    account.addProperty("loginName", name);
                }
                store.getAsJsonArray("accounts").add(account);
                registering.remove(mobile);
                System.out.println("stub: registered " + str(account, "accountNo") + " " + mobile);
            }
            String password = p.getOrDefault("password", "");
            if (!password.isEmpty()) {
                account.addProperty("password", password);
            }
            updateProfile(account, p);
            return withAccountNo(ack(), account);
        });

        // UpdateMobileActivity: fromAccountNo, fieldName, <fieldName>=value (+ validateCode for mobile).
        ENDPOINTS.put("updatePatientByField", p -> {
            JsonObject account = account(first(p, "fromAccountNo", "accountNo"));
            if (account == null) {
                return fail("账号不存在");
            }
            String field = p.getOrDefault("fieldName", "").trim();
            if (field.equals("mobile")) {
                JsonObject error = changeMobile(account, p);
                if (error != null) {
                    return error;
                }
            } else if (field.equals("accountNo") || !Arrays.asList(PROFILE).contains(field)) {
                return fail("不支持修改该字段");
            } else {
                Map<String, String> one = new HashMap<>();
                one.put(field, first(p, field, "fieldValue"));
                updateProfile(account, one);
            }
            return withAccountNo(ack(), account);
        });

        // RegisterCompleteActivity: fromAccountNo, mobile, validateCode, fullName, sex, marriage, age.
        ENDPOINTS.put("updatePatientForPartner", p -> {
            JsonObject account = account(first(p, "fromAccountNo", "accountNo"));
            if (account == null) {
                return fail("账号不存在");
            }
            if (!p.getOrDefault("mobile", "").trim().isEmpty()) {
                JsonObject error = changeMobile(account, p);
                if (error != null) {
                    return error;
                }
            }
            updateProfile(account, p);
            return withAccountNo(ack(), account);
        });

        ENDPOINTS.put("getArticleJson", p -> {
            String id = p.getOrDefault("articleId", "").trim();
            JsonElement article = obj(store, "articles").get(id);
            if (article == null || !article.isJsonObject()) {
                return fail("文章不存在");
            }
            JsonObject r = ack();
            r.addProperty("articleId", id);
            return withAll(r, article.getAsJsonObject());
        });

        ENDPOINTS.put("addMedicalRecordByPatient", p -> {
            JsonObject account = account(first(p, "fromAccountNo", "accountNo"));
            if (account == null) {
                return fail("账号不存在");
            }
            String accountNo = str(account, "accountNo");
            JsonObject records = obj(store, "medicalRecords");
            if (!records.has(accountNo)) {
                records.add(accountNo, new JsonArray());
            }
            JsonObject rec = params(p);
            rec.addProperty("recordId", String.valueOf(++medicalRecordSeq));
            rec.addProperty("createTime", format(new Date()));
            records.getAsJsonArray(accountNo).add(rec);
            JsonObject r = ack();
            r.addProperty("recordId", str(rec, "recordId"));
            r.addProperty("result", str(rec, "recordId"));
            return r;
        });

        // DoctorListFragment, DoctorFriendsActivity: online doctors, filtered by the posted
        // provinceId, cityId, departmentId, professional, doctorName, startPrice/endPrice (first
        // visit price), voiceAvail, vedioAvail; paged by pageNumber, pageSize.
        ENDPOINTS.put("getOnlineConsultDoctorsV2", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject d : list("doctors")) {
                double price = d.has("firstVisitPrice") ? d.get("firstVisitPrice").getAsDouble() : 0;
                if (!"1".equals(str(d, "online"))
                        || !matches(d, p, "provinceId", "cityId", "departmentId", "professional", "voiceAvail", "vedioAvail")
                        || !str(d, "name").contains(first(p, "doctorName"))
                        || !first(p, "startPrice").isEmpty() && price < Double.parseDouble(first(p, "startPrice"))
                        || !first(p, "endPrice").isEmpty() && price > Double.parseDouble(first(p, "endPrice"))) {
                    continue;
                }
                found.add(d);
            }
            return page(found, p, "doctors");
        });

        // AccountFragment_old and others: doctorAccountNo (or fromAccountNo); the doctor's fields.
        ENDPOINTS.put("getDoctorInfo", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo", "fromAccountNo"));
            return d == null ? fail("医生不存在") : withAll(ack(), d);
        });

        // PatientListFragment: doctorAccountNo; always the full list (latestQueryDate defaults to
        // "now" on the first run). delDoctorPatient drops a patient from the store and the app drops
        // its own copy, so deletedPatients stays empty.
        ENDPOINTS.put("getDoctorPatients", p -> {
            JsonObject r = ack();
            r.add("patients", patientsOf(first(p, "doctorAccountNo")));
            r.add("deletedPatients", new JsonArray());
            return r;
        });

        // PatientListFragment: doctorAccountNo; per patient its accountNo at binding time
        // (initAccountNo), its current accountNo, guest flag and groups (tags, comma separated).
        ENDPOINTS.put("getDoctorPatientsSummary", p -> {
            JsonArray states = new JsonArray();
            for (JsonElement e : patientsOf(first(p, "doctorAccountNo"))) {
                JsonObject patient = e.getAsJsonObject();
                JsonObject s = new JsonObject();
                s.addProperty("initAccountNo", str(patient, "accountNo"));
                s.addProperty("accountNo", str(patient, "accountNo"));
                s.addProperty("guest", patient.has("guest") ? patient.get("guest").getAsInt() : 0);
                s.addProperty("tags", str(patient, "tags"));
                states.add(s);
            }
            JsonObject r = ack();
            r.add("patients", states);
            return r;
        });

        // AppointmentFragment, AppointmentActivity: doctorAccountNo, searchDate (yyyy-MM-dd),
        // hospitalId (optional). dates: the days from today on that have appointments, ascending;
        // hospitals: the searchDate's appointments grouped by hospital.
        ENDPOINTS.put("getDoctorOrders", p -> {
            String doctor = first(p, "doctorAccountNo");
            String hospitalId = first(p, "hospitalId");
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            Set<String> dates = new TreeSet<>();
            Map<String, JsonObject> hospitals = new LinkedHashMap<>();
            for (JsonObject a : list("appointments")) {
                if (!doctor.equals(str(a, "doctorAccountNo")) || !hospitalId.isEmpty() && !hospitalId.equals(str(a, "hospitalId"))) {
                    continue;
                }
                if (str(a, "date").compareTo(today) >= 0) {
                    dates.add(str(a, "date"));
                }
                if (str(a, "date").equals(first(p, "searchDate"))) {
                    JsonObject h = hospitals.get(str(a, "hospitalId"));
                    if (h == null) {
                        h = new JsonObject();
                        h.addProperty("hospitalId", str(a, "hospitalId"));
                        h.addProperty("hospitalName", str(a, "hospitalName"));
                        h.add("orders", new JsonArray());
                        hospitals.put(str(a, "hospitalId"), h);
                    }
                    JsonObject order = new JsonObject();
                    for (String k : new String[] {"appointmentNo", "fullName", "mobile", "sex"}) {
                        order.addProperty(k, str(a, k));
                    }
                    h.getAsJsonArray("orders").add(order);
                }
            }
            JsonObject r = ack();
            r.add("dates", GSON.toJsonTree(dates));
            r.add("hospitals", GSON.toJsonTree(hospitals.values()));
            return r;
        });

        ENDPOINTS.put("getArticleCatalogs", p -> {
            JsonObject r = ack();
            r.add("catalogs", store.getAsJsonArray("articleCatalogs").deepCopy());
            return r;
        });

        // NewsListFragment: pageNumber, pageSize (0 there: the default 10), catalogId (optional);
        // the catalogued articles, newest first.
        ENDPOINTS.put("loadArticleListV2", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : obj(store, "articles").entrySet()) {
                JsonObject a = e.getValue().getAsJsonObject().deepCopy();
                if (a.has("catalogId") && matches(a, p, "catalogId")) {
                    a.addProperty("articleId", Long.parseLong(e.getKey()));
                    found.add(a);
                }
            }
            found.sort((a, b) -> str(b, "createdOn").compareTo(str(a, "createdOn")));
            return page(found, p, "articles");
        });

        // fromAccountType, fromAccountNo, objectType (articleDetail, businessCard, ...), objectId, title.
        ENDPOINTS.put("saveBrowseRecords", p -> {
            JsonObject rec = params(p);
            rec.addProperty("time", format(new Date()));
            if (!store.has("browseRecords")) {
                store.add("browseRecords", new JsonArray());
            }
            store.getAsJsonArray("browseRecords").add(rec);
            return ack();
        });

        // DiscoverFragment_New: fromAccountNo; quoteNum = orders to quote, expressNum = orders to ship.
        ENDPOINTS.put("getQuotedOrderNum", p -> {
            int quote = 0;
            int express = 0;
            for (JsonObject o : quotedOrdersOf(first(p, "fromAccountNo"))) {
                quote += status(o) == 0 ? 1 : 0;
                express += status(o) == 3 ? 1 : 0;
            }
            JsonObject r = ack();
            r.addProperty("quoteNum", quote);
            r.addProperty("expressNum", express);
            return r;
        });

        // DiscoverFragment_New: fromAccountNo, quotedStatus ("-1": not yet paid, i.e. 0 to quote,
        // 1 quoted, 2 closed; "3" to ship; "4" shipped), pageNumber, pageSize; newest first, no items.
        ENDPOINTS.put("getQuotedOrderList", p -> {
            String wanted = first(p, "quotedStatus");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject o : quotedOrdersOf(first(p, "fromAccountNo"))) {
                if (wanted.equals("-1") || wanted.isEmpty() ? status(o) < 3 : wanted.equals(String.valueOf(status(o)))) {
                    JsonObject copy = o.deepCopy();
                    copy.remove("items");
                    found.add(copy);
                }
            }
            found.sort((a, b) -> str(b, "createdOn").compareTo(str(a, "createdOn")));
            return page(found, p, "orders");
        });

        // QuotedOrderDetailActivity: fromAccountNo, quotedId; {"quotedOrder":{...},"items":[...]}.
        ENDPOINTS.put("getQuotedOrderDetail", p -> {
            JsonObject o = quotedOrder(p);
            if (o == null) {
                return fail("报价单不存在");
            }
            JsonObject order = o.deepCopy();
            JsonObject r = ack();
            r.add("items", order.remove("items"));
            r.add("quotedOrder", order);
            return r;
        });

        // QuotedOrderDetailActivity: fromAccountNo, quotedId, deliveryFee, unitPriceInfo
        // ("itemId,price;..."), expiredDate ("drugId,label;..."), stockInfo ("drugId,label,qty;...").
        // An item without a posted price keeps its stored price (fixed-price kinds are just
        // accepted). totalPrice = sum of qty x price x totalQty doses; quotedPrice adds deliveryFee.
        ENDPOINTS.put("updateQuotedOrder", p -> {
            JsonObject o = quotedOrder(p);
            if (o == null) {
                return fail("报价单不存在");
            }
            if (status(o) != 0) {
                return fail("该报价单已报价");
            }
            boolean zcy = str(o, "drugType").isEmpty() || str(o, "drugType").equals("ZCY");
            Map<String, String[]> prices = split(p.get("unitPriceInfo"));
            Map<String, String[]> expired = split(p.get("expiredDate"));
            Map<String, String[]> stock = split(p.get("stockInfo"));
            BigDecimal total = BigDecimal.ZERO;
            JsonArray items = o.getAsJsonArray("items");
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                String[] posted = prices.get(str(item, "itemId"));
                String price = posted != null && posted.length > 1 ? posted[1]
                        : item.has("quotedPrice") ? str(item, "quotedPrice") : str(item, "unitPrice");
                if (!price.matches("\\d+(\\.\\d+)?") || new BigDecimal(price).signum() <= 0) {
                    return fail(str(item, "drugName") + "未输入价格");
                }
                total = total.add(new BigDecimal(price).multiply(new BigDecimal(str(item, "qty"))));
            }
            String fee = first(p, "deliveryFee");
            if (zcy && fee.isEmpty()) {
                return fail("请输入快递费");
            }
            if (!fee.isEmpty() && !fee.matches("\\d+(\\.\\d+)?")) {
                return fail("快递费格式不正确");
            }
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                String[] posted = prices.get(str(item, "itemId"));
                if (posted != null && posted.length > 1) {
                    item.addProperty("quotedPrice", new BigDecimal(posted[1]));
                } else if (!item.has("quotedPrice")) {
                    item.add("quotedPrice", item.get("unitPrice"));
                }
                String[] ex = expired.get(str(item, "drugId"));
                if (ex != null && ex.length > 1) {
                    item.addProperty("expiredDate", ex[1]);
                }
                String[] st = stock.get(str(item, "drugId"));
                if (st != null && st.length > 1) {
                    item.addProperty("stockStatusLab", st[1]);
                    if (st.length > 2 && st[2].matches("\\d+")) {
                        item.addProperty("partnerQty", Long.parseLong(st[2]));
                    } else {
                        item.remove("partnerQty");
                    }
                }
            }
            String doses = str(o, "totalQty");
            if (doses.matches("\\d+") && Integer.parseInt(doses) > 0) {
                total = total.multiply(new BigDecimal(doses));
            }
            BigDecimal delivery = fee.isEmpty() ? BigDecimal.ZERO : new BigDecimal(fee);
            o.addProperty("deliveryFee", delivery);
            o.addProperty("totalPrice", total.setScale(2, RoundingMode.HALF_UP));
            o.addProperty("quotedPrice", total.add(delivery).setScale(2, RoundingMode.HALF_UP));
            o.addProperty("status", 1);
            o.addProperty("statusName", "已报价");
            return ack();
        });

        // QuotedOrderDetailActivity: fromAccountNo, quotedId, expressCompany, expressNo; a paid
        // order (3, or 4 to correct it) becomes shipped.
        ENDPOINTS.put("updateQuotedOrderExpress", p -> {
            JsonObject o = quotedOrder(p);
            if (o == null) {
                return fail("报价单不存在");
            }
            if (status(o) < 3) {
                return fail("该报价单尚未付款");
            }
            if (find("expresses", "expressCompany", first(p, "expressCompany")) == null) {
                return fail("请选择快递公司");
            }
            if (first(p, "expressNo").isEmpty()) {
                return fail("请输入快递单号");
            }
            o.addProperty("expressCompany", first(p, "expressCompany"));
            o.addProperty("expressNo", first(p, "expressNo"));
            o.addProperty("status", 4);
            o.addProperty("statusName", "已发货");
            return ack();
        });

        ENDPOINTS.put("getAvailExpresses", p -> {
            JsonObject r = ack();
            r.add("expresses", store.getAsJsonArray("expresses").deepCopy());
            return r;
        });

        // FileUploadUtil's multipart POST: the first file part is kept and served on GET at its path;
        // with fromAccountNo (an avatar) also at /media/account/<file name>, where a bare pic name
        // sent to updatePatient points.
        ENDPOINTS.put("uploadServlet", p -> {
            if (requestFiles.isEmpty()) {
                return fail("没有上传文件");
            }
            Part file = requestFiles.get(0);
            String safeName = file.filename.replaceAll("[^\\w.-]", "_");
            int dot = safeName.lastIndexOf('.');
            String ext = dot < 0 ? ".jpg" : safeName.substring(dot).toLowerCase();
            String path = "/upload/" + (++uploadSeq) + ext;
            uploads.put(path, file.data);
            if (!p.getOrDefault("fromAccountNo", "").trim().isEmpty()) {
                uploads.put("/media/account/" + safeName, file.data);
            }
            String url = "http://image.app.example" + path;
            JsonObject r = ack();
            r.addProperty("result", url);
            r.addProperty("url", url);
            r.addProperty("path", path);
            r.addProperty("fileName", file.filename);
            r.addProperty("size", file.data.length);
            return r;
        });
        ChatEndpoints.register();
        ProfileEndpoints.register();
        PatientsEndpoints.register();
        RecordsEndpoints.register();
        PrescribeEndpoints.register();
        PrescriptionsEndpoints.register();
        StoreEndpoints.register();
        MoneyEndpoints.register();
        DoctorsEndpoints.register();
        ContentEndpoints.register();
        UpdateEndpoints.register();
    }

    /** True when validateCode equals the last code sent to mobile. */
    static boolean codeOk(Map<String, String> p) {
        String sent = smsCodes.get(p.getOrDefault("mobile", "").trim());
        return sent != null && sent.equals(p.getOrDefault("validateCode", "").trim());
    }

    /** Sets the account's mobile from p (needs its code; not one another account holds), or the error. */
    static JsonObject changeMobile(JsonObject account, Map<String, String> p) {
        if (!codeOk(p)) {
            return fail("验证码错误");
        }
        String mobile = p.get("mobile").trim();
        JsonObject owner = find("accounts", "mobile", mobile);
        if (owner != null && owner != account) {
            return fail("该手机号已被绑定");
        }
        account.addProperty("mobile", mobile);
        return null;
    }

    /** Copies the non-blank profile values of p (not accountNo or mobile) into the account. */
    static void updateProfile(JsonObject account, Map<String, String> p) {
        for (String key : PROFILE) {
            String v = p.get(key);
            if (key.equals("accountNo") || key.equals("mobile") || v == null || v.trim().isEmpty()) {
                continue;
            }
            v = v.trim();
            if (key.equals("age")) {
                if (v.matches("\\d{1,3}")) {
                    account.addProperty("age", Integer.parseInt(v));
                }
                continue;
            }
            // A bare file name is an avatar uploaded with fromAccountNo.
            account.addProperty(key, key.equals("pic") && !v.contains("/") ? "/media/account/" + v : v);
            if (key.equals("birthday") && v.matches("\\d{4}-\\d{2}-\\d{2}")) {
                Calendar now = Calendar.getInstance();
                int md = Integer.parseInt(v.substring(5, 7) + v.substring(8, 10));
                int nowMd = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
                int age = now.get(Calendar.YEAR) - Integer.parseInt(v.substring(0, 4)) - (nowMd < md ? 1 : 0);
                account.addProperty("age", Math.max(0, age));
            }
        }
    }

    /** The account whose accountNo, else mobile, else registered login name is {@code id}. */
    static JsonObject account(String id) {
        for (String key : new String[] {"accountNo", "mobile", "loginName"}) {
            JsonObject a = id.isEmpty() ? null : find("accounts", key, id);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /** "d" + one more than the highest number of a "d" accountNo among accounts and doctors. */
    static String nextAccountNo() {
        int max = 10000;
        for (String name : new String[] {"accounts", "doctors"}) {
            for (JsonObject o : list(name)) {
                String no = str(o, "accountNo");
                if (no.matches("d\\d+")) {
                    max = Math.max(max, Integer.parseInt(no.substring(1)));
                }
            }
        }
        return "d" + (max + 1);
    }

    /** The first non-blank of the given params, trimmed, or "". */
    static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = p.get(k);
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return "";
    }

    static JsonObject withAccountNo(JsonObject r, JsonObject account) {
        r.addProperty("accountNo", str(account, "accountNo"));
        return r;
    }

    /** Reply of loginByMobile / loginByWeixin for a known account; the userSig is fresh each time. */
    static JsonObject loginReply(JsonObject account) {
        String accountNo = str(account, "accountNo");
        String userSig = token();
        sessions.put(userSig, accountNo);
        Calendar expire = Calendar.getInstance();
        expire.add(Calendar.DAY_OF_MONTH, 180);
        JsonObject r = ack();
        r.addProperty("identifier", accountNo);
        r.addProperty("userSig", userSig);
        r.addProperty("expireTime", format(expire.getTime()));
        r.addProperty("bindedMobile", 1);
        return r;
    }

    /** A stored call (voiceCalls by orderNo, videoCalls by detailId) with the ACK fields. */
    static JsonObject callInfo(String kind, String key) {
        JsonElement call = key == null ? null : obj(store, kind).get(key.trim());
        if (call == null || !call.isJsonObject()) {
            return fail("通话不存在");
        }
        return withAll(ack(), call.getAsJsonObject());
    }

    /** True when every given param that was posted (not blank, not "null") equals o's value. */
    static boolean matches(JsonObject o, Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = first(p, k);
            if (!v.isEmpty() && !v.equals("null") && !v.equals(str(o, k))) {
                return false;
            }
        }
        return true;
    }

    /** ACK with one page (pageNumber from 1, pageSize 10 when not positive) of items under key. */
    static JsonObject page(List<JsonObject> items, Map<String, String> p, String key) {
        int size = first(p, "pageSize").matches("\\d{1,4}") ? Integer.parseInt(first(p, "pageSize")) : 0;
        size = size > 0 ? size : 10;
        int number = first(p, "pageNumber").matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(first(p, "pageNumber"))) : 1;
        JsonArray arr = new JsonArray();
        for (int i = (number - 1) * size; i < Math.min(number * size, items.size()); i++) {
            arr.add(items.get(i).deepCopy());
        }
        JsonObject r = ack();
        r.addProperty("totalCount", items.size());
        r.addProperty("totalPages", (items.size() + size - 1) / size);
        r.add(key, arr);
        return r;
    }

    /** r with copies of all of from's fields. */
    static JsonObject withAll(JsonObject r, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            r.add(e.getKey(), e.getValue().deepCopy());
        }
        return r;
    }

    static JsonArray patientsOf(String doctorAccountNo) {
        JsonArray out = new JsonArray();
        for (JsonObject patient : list("patients")) {
            if (doctorAccountNo.equals(str(patient, "doctorAccountNo"))) {
                out.add(patient.deepCopy());
            }
        }
        return out;
    }

    static List<JsonObject> quotedOrdersOf(String supplierAccountNo) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list("quotedOrders")) {
            if (supplierAccountNo.equals(str(o, "supplierAccountNo"))) {
                out.add(o);
            }
        }
        return out;
    }

    /** The stored quoted order p's quotedId names, if it belongs to p's fromAccountNo. */
    static JsonObject quotedOrder(Map<String, String> p) {
        for (JsonObject o : quotedOrdersOf(first(p, "fromAccountNo"))) {
            if (str(o, "quotedId").equals(first(p, "quotedId"))) {
                return o;
            }
        }
        return null;
    }

    static int status(JsonObject quotedOrder) {
        return quotedOrder.get("status").getAsInt();
    }

    /** "a,b;c,d" -> {a: [a, b], c: [c, d]}, keyed by the first field. */
    static Map<String, String[]> split(String info) {
        Map<String, String[]> out = new HashMap<>();
        for (String entry : (info == null ? "" : info).split(";")) {
            String[] fields = entry.split(",", -1);
            if (!fields[0].trim().isEmpty()) {
                out.put(fields[0].trim(), fields);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ store helpers

    static JsonObject ack() {
        JsonObject r = new JsonObject();
        r.addProperty("errorCode", "ACK");
        r.addProperty("errorMsg", "");
        return r;
    }

    static JsonObject fail(String message) {
        return fail("FAI", message);
    }

    static JsonObject fail(String code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("errorCode", code);
        r.addProperty("errorMsg", message);
        r.addProperty("message", message);
        return r;
    }

    /** ACK with one value under key. */
    static JsonObject with(String key, JsonElement value) {
        JsonObject r = ack();
        r.add(key, value);
        return r;
    }

    /** Puts mine in front of the endpoint registered earlier under name: what mine answers null goes on to that one, or (none) gets fallback. */
    static void chain(String name, Endpoint mine, JsonObject fallback) {
        Endpoint earlier = ENDPOINTS.get(name);
        ENDPOINTS.put(name, p -> {
            JsonObject r = mine.handle(p);
            return r != null ? r : earlier != null ? earlier.handle(p) : fallback.deepCopy();
        });
    }

    /** The objects of the store's array {@code name} (live, not copies). */
    static List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray arr = store.getAsJsonArray(name);
        if (arr != null) {
            for (JsonElement e : arr) {
                if (e.isJsonObject()) {
                    out.add(e.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /** First object of the store's array {@code name} whose {@code key} equals {@code value}. */
    static JsonObject find(String name, String key, String value) {
        for (JsonObject o : list(name)) {
            if (value != null && value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    static JsonObject obj(JsonObject parent, String name) {
        JsonObject o = parent.getAsJsonObject(name);
        if (o == null) {
            o = new JsonObject();
            parent.add(name, o);
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject params(Map<String, String> p) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    static String token() {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String format(Date d) {
        return new SimpleDateFormat(DATE_TIME).format(d);
    }

    // ------------------------------------------------------------------ HTTP

    /** One file part of a multipart/form-data body. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    /** Appends one line to target/stub-requests.log (an endpoint's line ends in "https" when it came over TLS); the caller holds LOCK. */
    static void logRequest(String line) throws IOException {
        try (OutputStream log = new FileOutputStream(requestLog, true)) {
            log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] file;
        synchronized (LOCK) {
            file = "GET".equals(ex.getRequestMethod()) ? uploads.get(path) : null;
        }
        if (file != null) {
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            String type = ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif"
                    : ext.matches("jpe?g") ? "image/jpeg" : "application/octet-stream";
            System.out.println("stub: GET " + path + " -> 200 " + type + " " + file.length + " bytes");
            try {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, file.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(file);
                }
            } finally {
                ex.close();
            }
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".action")) {
            name = name.substring(0, name.length() - ".action".length());
        }
        JsonObject reply;
        int status = 200;
        try {
            Endpoint endpoint = ENDPOINTS.get(name);
            if (endpoint == null) {
                status = 404;
                reply = fail("404", "没有这个接口: " + path);
                synchronized (LOCK) {
                    logRequest(name + " ");
                }
            } else {
                Map<String, String> p = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = readAll(ex.getRequestBody());
                List<Part> files = new ArrayList<>();
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    parseMultipart(type, body, p, files);
                } else if (body.length > 0 && (type == null || !type.toLowerCase().startsWith("multipart/"))) {
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                }
                synchronized (LOCK) {
                    requestFiles = files;
                    StringBuilder line = new StringBuilder(name).append(' ');
                    for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
                        line.append(e.getKey()).append('=').append(e.getValue()).append(' ');
                    }
                    if (ex instanceof HttpsExchange) {
                        line.append("https ");
                    }
                    logRequest(line.toString());
                    reply = endpoint.handle(p);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            status = 500;
            reply = fail("ERR", "服务器错误: " + t);
        }
        System.out.println("stub: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                + status + " " + str(reply, "errorCode"));
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    /** A key repeated in one form (patientAccountNos=a&patientAccountNos=b) gets its values joined by commas. */
    static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.merge(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"), (a, b) -> a + "," + b);
        }
        into.putAll(form);
    }

    /**
     * Text parts go into {@code into}; file parts into {@code files}, with name=filename in
     * {@code into} (so the request log shows the file name, never its bytes).
     */
    static void parseMultipart(String type, byte[] body, Map<String, String> into, List<Part> files) {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) {
            return;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delim = "--" + m.group(1).trim();
        for (int pos = all.indexOf(delim); pos >= 0; ) {
            int start = pos + delim.length();
            int next = all.indexOf("\r\n" + delim, start);
            if (all.startsWith("--", start) || next < 0) {
                break;
            }
            String part = all.substring(start, next);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                byte[] data = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = headerParam(headers, "name");
                String filename = headerParam(headers, "filename");
                if (filename == null) {
                    into.put(name == null ? "" : name, new String(data, StandardCharsets.UTF_8));
                } else {
                    files.add(new Part(name, filename, data));
                    into.put(name == null ? "file" : name, filename);
                }
            }
            pos = next + 2;
        }
    }

    static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
