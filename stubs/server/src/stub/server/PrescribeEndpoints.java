package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The stand-in's endpoints for prescribing. Catalogue data (drugs, drugCatalogs, prescription
 * catalogs and classic prescriptions, usages, diagnoses, departments, ...) comes from
 * seed-prescribe.json; commonPrescriptions (the doctors' own) and patientPrescriptions (sent to
 * patients) change. Prices are the stored drug prices times the posted quantities.
 */
final class PrescribeEndpoints {

    private PrescribeEndpoints() {
    }

    static void register() {
        // PrescribeActivity: catalogName (a drugType, ZY or KLJ) -> its catalogs; catalogId -> their prescriptions.
        ENDPOINTS.put("getCatalogs", p -> with("catalogs", where("prescriptionCatalogs", "drugType", first(p, "catalogName"))));
        ENDPOINTS.put("getCatalogPrescriptions", p -> with("catalogs", where("classicPrescriptions", "catalogId", first(p, "catalogId"))));

        // doctorAccountNo, drugType (optional): the doctor's common prescriptions.
        ENDPOINTS.put("getDoctorPrescriptions", p -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : list("commonPrescriptions")) {
                if (str(c, "doctorAccountNo").equals(first(p, "doctorAccountNo")) && matches(c, p, "drugType")) {
                    out.add(detail(c));
                }
            }
            return with("prescriptions", out);
        });

        // prescriptionId of a common or classic prescription; prescriptionId of a patient's prescription.
        ENDPOINTS.put("getPrescriptionDetail", p -> {
            JsonObject c = find("commonPrescriptions", "prescriptionId", first(p, "prescriptionId"));
            c = c != null ? c : find("classicPrescriptions", "prescriptionId", first(p, "prescriptionId"));
            return c == null ? fail("处方不存在") : with("prescription", detail(c));
        });
        ENDPOINTS.put("getDoctorPatientPrescriptionDetail", p -> {
            JsonObject rx = find("patientPrescriptions", "patientPrescriptionId", first(p, "prescriptionId", "patientPrescriptionId"));
            return rx == null ? fail("处方不存在") : with("patientPrescription", detail(rx));
        });

        // PrescribeAdjustZYActivity: drugType, drugName (empty: all of that type).
        ENDPOINTS.put("searchDrug", p -> {
            JsonArray out = new JsonArray();
            String key = first(p, "drugName").toUpperCase();
            for (JsonObject d : list("drugs")) {
                if (matches(d, p, "drugType") && (str(d, "name").contains(key) || str(d, "pinYin").contains(key) || str(d, "fastCode").contains(key))) {
                    out.add(d.deepCopy());
                }
            }
            return with("drugs", out);
        });
        // PrescribeActivity (ZCY tab): doctorAccountNo, drugType: the popular drugs; drugs of a type by catalog.
        ENDPOINTS.put("getDoctorPopDrugs", p -> {
            JsonArray out = new JsonArray();
            for (JsonObject d : list("drugs")) {
                if (d.has("popular") && matches(d, p, "drugType")) {
                    out.add(d.deepCopy());
                }
            }
            return with("drugs", out);
        });
        ENDPOINTS.put("getCatalogDrugsByDrugTypeV2", p -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : list("drugCatalogs")) {
                JsonArray drugs = new JsonArray();
                for (JsonObject d : list("drugs")) {
                    if (str(d, "catalogId").equals(str(c, "catalogId")) && matches(d, p, "drugType")) {
                        drugs.add(d.deepCopy());
                    }
                }
                if (drugs.size() > 0) {
                    JsonObject g = c.deepCopy();
                    g.add("drugs", drugs);
                    out.add(g);
                }
            }
            return with("catalogs", out);
        });
        // PrescribeXYActivity: the catalogs of ready-made (ZCY) and western (XY) drugs, and one page of
        // them by catalogId or drugName.
        ENDPOINTS.put("getCYCatalogs", p -> with("catalogs", store.getAsJsonArray("drugCatalogs").deepCopy()));
        ENDPOINTS.put("getCYDrugs", p -> {
            List<JsonObject> found = new ArrayList<>();
            String name = first(p, "drugName").toUpperCase();
            for (JsonObject d : list("drugs")) {
                if (str(d, "drugType").matches("ZCY|XY") && (name.isEmpty() ? matches(d, p, "catalogId")
                        : str(d, "name").contains(name) || str(d, "pinYin").contains(name))) {
                    found.add(d);
                }
            }
            return page(found, p, "drugs");
        });

        // PrescribeAdjustZYActivity: a new common prescription (drugType, doctorAccountNo,
        // prescriptionName, dataJson), or an edit of one (doctorPrescriptionId); result = its id.
        ENDPOINTS.put("addCommonPrescription", p -> saveCommon(p, null));
        ENDPOINTS.put("editCommonPrescription", p -> {
            JsonObject c = find("commonPrescriptions", "prescriptionId", first(p, "doctorPrescriptionId"));
            return c == null || !str(c, "doctorAccountNo").equals(first(p, "doctorAccountNo")) ? fail("处方不存在") : saveCommon(p, c);
        });

        // PrescribeZYActivity: doctorAccountNo, patientAccountNo, drugType, processingWay (ZY; negative: any).
        ENDPOINTS.put("getPatientMedicalRecordsByDrugType", p -> {
            JsonArray out = new JsonArray();
            String way = first(p, "processingWay");
            for (JsonObject rx : list("patientPrescriptions")) {
                if (str(rx, "doctorAccountNo").equals(first(p, "doctorAccountNo")) && str(rx, "patientAccountNo").equals(first(p, "patientAccountNo"))
                        && matches(rx, p, "drugType") && (way.isEmpty() || way.startsWith("-") || way.equals(str(rx, "processingWay")))) {
                    JsonObject rec = new JsonObject();
                    for (String k : new String[] {"actualPatientId", "diagnosis", "fullName", "createdOn", "drugType", "processingWay"}) {
                        rec.addProperty(k, str(rx, k));
                    }
                    rec.addProperty("content", str(rx, "memo"));
                    rec.addProperty("drugTypeName", typeName(str(rx, "drugType")));
                    JsonObject one = new JsonObject();
                    one.addProperty("prescriptionId", str(rx, "patientPrescriptionId"));
                    one.addProperty("drugItemsDesc", str(detail(rx), "drugItemsDesc"));
                    JsonArray prescriptions = new JsonArray();
                    prescriptions.add(one);
                    rec.add("prescriptions", prescriptions);
                    out.add(rec);
                }
            }
            return with("medicalRecords", out);
        });

        // drugType, processingWay: the usage and dosage choices (both under "usages").
        ENDPOINTS.put("getUsageInfo", p -> with("usages", options("usageOptions", p)));
        ENDPOINTS.put("getDosageInfo", p -> with("usages", options("dosageOptions", p)));
        ENDPOINTS.put("getTakeMedicineFrequencyItems", p -> with("items", store.getAsJsonArray("takeMedicineFrequencyItems").deepCopy()));
        ENDPOINTS.put("getPrescriptionInquiryFeeInfo", p -> with("prices", store.getAsJsonArray("inquiryFeePrices").deepCopy()));
        ENDPOINTS.put("getGaoFangFuLiao", p -> with("materials", store.getAsJsonArray("gaofangMaterials").deepCopy()));
        ENDPOINTS.put("getDoctorDiagnosisList", p -> with("diagnosisList", store.getAsJsonArray("diagnosisCatalogs").deepCopy()));
        ENDPOINTS.put("getDepartments", p -> with("consultDepartments", store.getAsJsonArray("departments").deepCopy()));
        ENDPOINTS.put("searchDiseaseByDeparment", p -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : store.getAsJsonArray("diseases")) {
                if (!first(p, "diseaseName").isEmpty() && e.getAsString().toUpperCase().contains(first(p, "diseaseName").toUpperCase())) {
                    out.add(e);
                }
            }
            return with("diseases", out);
        });
        // fromAccountNo: ACK when the doctor has saved a prescription signature (doctorSignPic).
        ENDPOINTS.put("checkDoctorSign", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "fromAccountNo"));
            return d != null && !str(d, "doctorSignPic").isEmpty() ? ack() : fail("请先设置处方签名");
        });

        // dataJson ([{drugId, qty, ...}]), qty (doses, default 1), inquiryFee: unitPrice is one dose,
        // totalPrice = unitPrice x qty + inquiryFee; totalWeight (g) for herbs.
        ENDPOINTS.put("calPrescription", PrescribeEndpoints::price);
        // fromAccountNo, drugType, dataJson: ACK; the drugs short of stock (with the message) if any.
        ENDPOINTS.put("checkDrugStock", p -> {
            JsonArray items = parse(p.get("dataJson"));
            if (items == null) {
                return fail("请添加药品");
            }
            JsonArray out = new JsonArray();
            String names = "";
            for (JsonElement e : items) {
                JsonObject d = drug(str(e.getAsJsonObject(), "drugId"));
                if (d == null) {
                    return fail("药品不存在");
                }
                if (d.get("stockQty").getAsInt() < e.getAsJsonObject().get("qty").getAsInt()) {
                    JsonObject short1 = new JsonObject();
                    short1.addProperty("drugId", str(d, "drugId"));
                    short1.addProperty("drugName", str(d, "name"));
                    out.add(short1);
                    names += (names.isEmpty() ? "" : "、") + str(d, "name");
                }
            }
            JsonObject r = ack();
            if (out.size() > 0) {
                r.add("drugs", out);
                r.addProperty("errorMsg", names + "库存不足，请调整处方");
            }
            return r;
        });
        // The prescription for a patient (or, with no patientAccountNo, for the fullName/mobile
        // given): stored unsent (status 0) with an unpaid order; common=true with a
        // prescriptionName also keeps it as a common prescription.
        ENDPOINTS.put("addPrescriptionV2", p -> {
            JsonObject r = price(p);
            if (!"ACK".equals(str(r, "errorCode"))) {
                return r;
            }
            JsonObject rx = params(p);
            int n = list("patientPrescriptions").size() + 1;
            rx.addProperty("patientPrescriptionId", "P" + n);
            rx.addProperty("orderNo", "RX" + n);
            rx.add("items", parse(rx.remove("dataJson").getAsString()));
            rx.addProperty("totalPrice", str(r, "totalPrice"));
            rx.addProperty("unitPrice", str(r, "unitPrice"));
            rx.addProperty("status", 0);
            rx.addProperty("createdOn", format(new Date()));
            JsonObject patient = find("patients", "accountNo", first(p, "patientAccountNo"));
            if (patient != null && first(p, "fullName").isEmpty()) {
                rx.addProperty("fullName", str(patient, "fullName"));
            }
            store.getAsJsonArray("patientPrescriptions").add(rx);
            if ("true".equals(first(p, "common")) && !first(p, "prescriptionName").isEmpty()) {
                saveCommon(p, null);
            }
            r.addProperty("result", "P" + n);
            r.addProperty("patientPrescriptionId", "P" + n);
            r.addProperty("orderNo", "RX" + n);
            r.addProperty("createdOn", str(rx, "createdOn"));
            r.addProperty("notifyByApp", patient != null && "0".equals(str(patient, "guest")));
            r.add("expressInfo", store.getAsJsonArray("prescriptionExpressInfo").deepCopy());
            r.add("prescription", shown(rx));
            return r;
        });
        // patientPrescriptionId, sendWay (APP, WEIXIN, CS): the prescription goes out (status 1).
        ENDPOINTS.put("confirmPrescription", p -> {
            JsonObject rx = find("patientPrescriptions", "patientPrescriptionId", first(p, "patientPrescriptionId"));
            if (rx == null) {
                return fail("处方不存在");
            }
            if ("1".equals(str(rx, "status"))) {
                return fail("处方已发送");
            }
            rx.addProperty("status", 1);
            rx.addProperty("sendWay", first(p, "sendWay"));
            JsonObject r = ack();
            r.addProperty("result", str(rx, "patientPrescriptionId"));
            r.addProperty("orderNo", str(rx, "orderNo"));
            r.addProperty("wxPrescriptionDetailUrl", "https://m.rx-service.example/p/" + str(rx, "patientPrescriptionId"));
            r.addProperty("wxPrescriptionDesc", "医生给您开了一张处方，点击查看");
            r.add("prescription", shown(rx));
            if ("CS".equals(first(p, "sendWay"))) {
                r.addProperty("errorMsg", "已通知客服联系患者");
            }
            return r;
        });
    }

    /** Copies of the store's array name whose key equals value. */
    static JsonArray where(String name, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list(name)) {
            if (str(o, key).equals(value)) {
                out.add(o.deepCopy());
            }
        }
        return out;
    }

    /** A stored prescription as the app's Prescription reads it (the screens hand it on as "latestPrescription"). */
    static JsonObject shown(JsonObject rx) {
        JsonObject out = detail(rx);
        JsonObject patient = find("patients", "accountNo", str(rx, "patientAccountNo"));
        out.addProperty("prescriptionId", str(rx, "patientPrescriptionId"));
        out.addProperty("fullname", str(rx, "fullName"));
        for (String k : new String[] {"sex", "age", "mobile"}) {
            if (str(out, k).isEmpty() && patient != null) {
                out.addProperty(k, str(patient, k));
            }
        }
        return out;
    }

    /** A copy of a stored prescription whose items ({drugId, qty, ...}) carry the drug's data and stored price. */
    static JsonObject detail(JsonObject rx) {
        JsonObject out = rx.deepCopy();
        JsonArray items = new JsonArray();
        StringBuilder desc = new StringBuilder();
        for (JsonElement e : rx.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            JsonObject d = drug(str(item, "drugId"));
            item.addProperty("itemId", items.size() + 1);
            for (String k : new String[] {"unit", "spec", "unitPrice", "manufacturerName", "takeUnit"}) {
                if (d != null && d.has(k) && (k.equals("unitPrice") || !item.has(k))) {
                    item.add(k, d.get(k));
                }
            }
            item.addProperty("drugName", d == null ? "" : str(d, "name"));
            items.add(item);
            desc.append(desc.length() > 0 ? "、" : "").append(str(item, "drugName")).append(str(item, "qty")).append(str(item, "unit"));
        }
        out.add("items", items);
        out.addProperty("drugItemsDesc", desc.toString());
        return out;
    }

    /** The dataJson items, or null when blank, malformed or empty. */
    static JsonArray parse(String dataJson) {
        try {
            JsonArray a = JsonParser.parseString(dataJson).getAsJsonArray();
            return a.size() > 0 ? a : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A drug of the catalogue, or of the kept prescriptions' drugs (rxDrugs), which their common prescriptions hold. */
    static JsonObject drug(String id) {
        JsonObject d = find("drugs", "drugId", id);
        return d != null ? d : find("rxDrugs", "drugId", id);
    }

    static JsonObject price(Map<String, String> p) {
        JsonArray items = parse(p.get("dataJson"));
        if (items == null) {
            return fail("请添加药品");
        }
        BigDecimal unit = BigDecimal.ZERO;
        BigDecimal weight = BigDecimal.ZERO;
        for (JsonElement e : items) {
            JsonObject d = drug(str(e.getAsJsonObject(), "drugId"));
            if (d == null) {
                return fail("药品不存在");
            }
            BigDecimal qty = e.getAsJsonObject().get("qty").getAsBigDecimal();
            unit = unit.add(d.get("unitPrice").getAsBigDecimal().multiply(qty));
            weight = "g".equals(str(d, "unit")) ? weight.add(qty) : weight;
        }
        BigDecimal doses = new BigDecimal(first(p, "qty").matches("\\d+") ? first(p, "qty") : "1");
        String fee = first(p, "inquiryFee").matches("\\d+(\\.\\d+)?") ? first(p, "inquiryFee") : "0";
        JsonObject r = ack();
        r.addProperty("unitPrice", unit.setScale(2, RoundingMode.HALF_UP).toPlainString());
        r.addProperty("totalPrice", unit.multiply(doses).add(new BigDecimal(fee)).setScale(2, RoundingMode.HALF_UP).toPlainString());
        if (weight.signum() > 0) {
            r.addProperty("totalWeight", weight.multiply(doses).stripTrailingZeros().toPlainString());
        }
        return r;
    }

    /** Adds (c null) or updates a doctor's common prescription from prescriptionName and dataJson. */
    static JsonObject saveCommon(Map<String, String> p, JsonObject c) {
        String name = first(p, "prescriptionName");
        JsonArray items = parse(p.get("dataJson"));
        if (name.isEmpty()) {
            return fail("请输入处方名称");
        }
        if (items == null) {
            return fail("请添加药品");
        }
        for (JsonObject o : list("commonPrescriptions")) {
            if (o != c && str(o, "doctorAccountNo").equals(first(p, "doctorAccountNo")) && str(o, "name").equals(name)) {
                return fail("处方名称已存在");
            }
        }
        if (c == null) {
            c = new JsonObject();
            c.addProperty("prescriptionId", "dp" + (list("commonPrescriptions").size() + 1));
            c.addProperty("doctorAccountNo", first(p, "doctorAccountNo"));
            c.addProperty("drugType", first(p, "drugType"));
            c.addProperty("processingWay", first(p, "processingWay").matches("\\d+") ? Integer.parseInt(first(p, "processingWay")) : 0);
            store.getAsJsonArray("commonPrescriptions").add(c);
        }
        String[] py = PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
        c.addProperty("name", name);
        c.addProperty("firstLetter", (py == null ? name.substring(0, 1) : py[0].substring(0, 1)).toUpperCase());
        c.add("items", items);
        JsonObject r = ack();
        r.addProperty("result", str(c, "prescriptionId"));
        return r;
    }

    /** The choices stored under drugType + processingWay (when above 0), else under drugType. */
    static JsonArray options(String name, Map<String, String> p) {
        JsonObject all = store.getAsJsonObject(name);
        String type = first(p, "drugType");
        String way = first(p, "processingWay");
        JsonArray a = way.matches("[1-9]\\d*") && all.has(type + way) ? all.getAsJsonArray(type + way) : all.getAsJsonArray(type);
        return a == null ? new JsonArray() : a.deepCopy();
    }

    static String typeName(String drugType) {
        return drugType.equals("ZY") ? "中药饮片" : drugType.equals("KLJ") ? "颗粒剂" : drugType.equals("XY") ? "西药" : "西药及中成药";
    }
}
