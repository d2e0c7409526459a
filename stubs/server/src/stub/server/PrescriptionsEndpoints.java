package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The stand-in's endpoints for prescriptions kept (seed-prescriptions.json): the doctors' common
 * prescriptions (rxCommonPrescriptions), prescriptions written for patients
 * (rxPatientPrescriptions), their orders (rxOrders, delivery fees by rxDeliveryRules from the
 * address's province) and picture prescriptions (rxPicturePrescriptions, added here). Items keep
 * drugId and qty only; names, units and prices come from rxDrugs. An endpoint another area also
 * registers (earlier) still answers for what is not in these keys: see share() and listed().
 */
final class PrescriptionsEndpoints {

    private PrescriptionsEndpoints() {
    }

    /** One area's list items for a request. */
    interface Items {
        List<JsonObject> of(Map<String, String> p) throws Exception;
    }

    static int seq = 51000;

    static void register() {
        // PrescribeCommonListActivity, CommonPrescriptionListActivity: doctorAccountNo, drugType ("" = all).
        listed("getDoctorPrescriptions", "prescriptions", p -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : list("rxCommonPrescriptions")) {
                if (str(c, "doctorAccountNo").equals(first(p, "doctorAccountNo")) && matches(c, p, "drugType")) {
                    JsonObject o = c.deepCopy();
                    o.remove("items");
                    out.add(o);
                }
            }
            return out;
        });

        // PrescribeCommonDetailActivity, PrescribeAdjustActivity: doctorAccountNo, prescriptionId.
        share("getPrescriptionDetail", "处方不存在", p -> {
            JsonObject c = common(first(p, "prescriptionId"), p);
            return c == null ? null : with("prescription", expand(c));
        });

        // PrescribeCommonDetailActivity: doctorAccountNo, doctorPrescriptionId; it shows "message".
        share("deleteCommonPrescription", "处方不存在", p -> {
            JsonObject c = common(first(p, "doctorPrescriptionId", "prescriptionId"), p);
            JsonArray from = store.getAsJsonArray("rxCommonPrescriptions");
            if (c == null) { // saved by the prescribing area (its catalogue's drugs)
                c = find("commonPrescriptions", "prescriptionId", first(p, "doctorPrescriptionId", "prescriptionId"));
                from = store.getAsJsonArray("commonPrescriptions");
            }
            if (c == null) {
                return null;
            }
            from.remove(c);
            JsonObject r = ack();
            r.addProperty("message", "删除成功");
            return r;
        });

        // PrescribeAdjustActivity: drugType, drugName (part of the name), doctorAccountNo.
        listed("searchDrug", "drugs", p -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : list("rxDrugs")) {
                if (matches(d, p, "drugType") && !first(p, "drugName").isEmpty() && str(d, "name").contains(first(p, "drugName"))) {
                    out.add(d.deepCopy());
                }
            }
            return out;
        });

        // PrescribeAdjustActivity: drugType, doctorAccountNo, prescriptionName, dataJson
        // ([{drugId, qty, opt}, ...]), processingWay (optional); replies the new id as "result".
        Endpoint otherCommon = ENDPOINTS.get("addCommonPrescription");
        ENDPOINTS.put("addCommonPrescription", p -> {
            // Drugs of the prescribing catalogue (not in rxDrugs) are saved by the prescribing area.
            if (otherCommon != null && !first(p, "dataJson").isEmpty()) {
                for (JsonElement e : JsonParser.parseString(p.get("dataJson")).getAsJsonArray()) {
                    if (find("rxDrugs", "drugId", str(e.getAsJsonObject(), "drugId")) == null) {
                        return otherCommon.handle(p);
                    }
                }
            }
            String name = first(p, "prescriptionName");
            String doctor = first(p, "doctorAccountNo");
            if (name.isEmpty()) {
                return fail("处方名称不能为空");
            }
            if (find("doctors", "accountNo", doctor) == null) {
                return fail("医生不存在");
            }
            JsonArray data = first(p, "dataJson").isEmpty() ? new JsonArray() : JsonParser.parseString(p.get("dataJson")).getAsJsonArray();
            if (data.size() == 0) {
                return fail("请添加至少一味药");
            }
            for (JsonObject c : list("rxCommonPrescriptions")) {
                if (doctor.equals(str(c, "doctorAccountNo")) && name.equals(str(c, "name"))) {
                    return fail("已有同名的常用处方");
                }
            }
            JsonArray items = new JsonArray();
            for (JsonElement e : data) {
                JsonObject in = e.getAsJsonObject();
                JsonObject drug = find("rxDrugs", "drugId", str(in, "drugId"));
                if (drug == null) {
                    return fail("药品不存在");
                }
                if (!str(in, "qty").matches("\\d+") || Integer.parseInt(str(in, "qty")) <= 0) {
                    return fail("请输入" + str(drug, "name") + "的数量");
                }
                JsonObject item = new JsonObject();
                item.addProperty("itemId", ++seq);
                item.addProperty("drugId", str(drug, "drugId"));
                item.addProperty("qty", Integer.parseInt(str(in, "qty")));
                if (!str(in, "opt").isEmpty() && !str(in, "opt").equals("常规")) {
                    item.addProperty("opt", str(in, "opt"));
                }
                items.add(item);
            }
            JsonObject c = new JsonObject();
            c.addProperty("prescriptionId", String.valueOf(++seq));
            c.addProperty("doctorAccountNo", doctor);
            c.addProperty("name", name);
            c.addProperty("firstLetter", firstLetter(name));
            c.addProperty("drugType", first(p, "drugType"));
            if (first(p, "processingWay").matches("-?\\d+")) {
                c.addProperty("processingWay", Integer.parseInt(first(p, "processingWay")));
            }
            c.add("items", items);
            store.getAsJsonArray("rxCommonPrescriptions").add(c);
            JsonObject r = ack();
            r.addProperty("result", str(c, "prescriptionId"));
            return r;
        });

        // PrescribeHistoryMedicineDetailActivity, PrescribeByPatientDetailActivity, PrescribeAdjustActivity
        // (isHistory): doctorAccountNo, prescriptionId; {"patientPrescription": {...}}.
        share("getDoctorPatientPrescriptionDetail", "处方不存在", p -> {
            JsonObject pr = find("rxPatientPrescriptions", "prescriptionId", first(p, "prescriptionId"));
            return pr == null || !str(pr, "doctorAccountNo").equals(first(p, "doctorAccountNo")) ? null
                    : with("patientPrescription", expand(pr));
        });

        // PrescribeZYHistoryActivity: doctorAccountNo, patientAccountNo, drugType, processingWay
        // (ZY); one record per prescription, newest first.
        listed("getPatientMedicalRecordsByDrugType", "medicalRecords", p -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject pr : list("rxPatientPrescriptions")) {
                if (!matches(pr, p, "doctorAccountNo", "patientAccountNo", "drugType", "processingWay")) {
                    continue;
                }
                StringBuilder desc = new StringBuilder();
                for (JsonElement e : expand(pr).getAsJsonArray("items")) {
                    JsonObject it = e.getAsJsonObject();
                    desc.append(desc.length() > 0 ? "、" : "").append(str(it, "drugName")).append(str(it, "qty")).append(str(it, "unit"));
                }
                JsonObject one = new JsonObject();
                one.addProperty("prescriptionId", str(pr, "prescriptionId"));
                one.addProperty("drugItemsDesc", desc.toString());
                JsonObject rec = new JsonObject();
                rec.addProperty("actualPatientId", str(pr, "patientAccountNo"));
                rec.addProperty("diagnosis", str(pr, "diagnosis"));
                rec.addProperty("content", str(pr, "recordContent"));
                rec.addProperty("createdOn", str(pr, "createdOn"));
                rec.add("prescriptions", new JsonArray());
                rec.getAsJsonArray("prescriptions").add(one);
                out.add(rec);
            }
            out.sort((a, b) -> str(b, "createdOn").compareTo(str(a, "createdOn")));
            return out;
        });

        // PrescriptionHistoryActivity: fromAccountNo (the doctor), orderType, subType, status,
        // drugType, pageNumber, pageSize; prescription orders, newest first. Other order types
        // are another area's.
        Endpoint otherOrders = ENDPOINTS.get("getPatientOrders");
        ENDPOINTS.put("getPatientOrders", p -> {
            if (otherOrders != null && !first(p, "orderType").matches("|null|prescription")) {
                return otherOrders.handle(p);
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject o : list("rxOrders")) {
                JsonObject shown = order(o);
                if (str(o, "doctorAccountNo").equals(first(p, "fromAccountNo")) && matches(o, p, "orderType", "subType", "status")
                        && matches(shown.getAsJsonObject("prescription"), p, "drugType")) {
                    found.add(shown);
                }
            }
            found.sort((a, b) -> str(b, "orderDate").compareTo(str(a, "orderDate")));
            return page(found, p, "orders");
        });

        // PrescribeHistoryDetailActivity: fromAccountNo, orderId or orderNo; {"order": {...}}.
        share("getOrderDetail", "订单不存在", p -> {
            JsonObject o = find("rxOrders", "orderId", first(p, "orderId"));
            o = o != null ? o : find("rxOrders", "orderNo", first(p, "orderNo"));
            return o == null || !str(o, "doctorAccountNo").equals(first(p, "fromAccountNo")) ? null : with("order", order(o));
        });

        // PrescriptionOrderDetailActivity: prescriptionId; the order's processing choice and the
        // decoction charge it would add.
        share("getPatientPrescriptionDetail", "处方不存在", p -> {
            JsonObject o = find("rxOrders", "prescriptionId", first(p, "prescriptionId"));
            if (o == null) {
                return null;
            }
            JsonObject pr = prescription(o);
            JsonObject po = new JsonObject();
            po.addProperty("orderNo", str(o, "orderNo"));
            po.add("processing", o.get("processing"));
            po.addProperty("processingCharges", charges(pr));
            po.add("deliveryFee", o.get("deliveryFee"));
            po.add("prescription", expand(pr));
            return with("prescriptionOrder", po);
        });

        // PrescriptionOrderDetailActivity: prescriptionId, addressId ("" = none yet), processing
        // (1 = decocted, optional). Fee options by the address's province, see rxDeliveryRules.
        ENDPOINTS.put("calPreDeliveryFee", p -> {
            JsonObject o = find("rxOrders", "prescriptionId", first(p, "prescriptionId"));
            if (o == null) {
                return fail("处方不存在");
            }
            JsonObject rules = store.getAsJsonObject("rxDeliveryRules");
            JsonObject r = ack();
            r.addProperty("deliveryTip", "满" + str(rules, "freeFrom") + "元免运费");
            r.add("deliveryLimit", rules.get("freeFrom"));
            if (first(p, "addressId").isEmpty()) {
                r.addProperty("deliveryFee", 0);
                r.addProperty("originalDeliveryFee", 0);
                r.addProperty("estimatedServiceTime", "");
                return r;
            }
            JsonObject address = address(first(p, "addressId"));
            if (address == null) {
                return fail("收货地址不存在");
            }
            JsonArray options = options(prescription(o), address, "1".equals(first(p, "processing")));
            r.add("deliveryFee", options.get(0).getAsJsonObject().get("deliveryFee"));
            r.add("originalDeliveryFee", options.get(0).getAsJsonObject().get("originalDeliveryFee"));
            r.addProperty("estimatedServiceTime", str(rules, local(address) ? "localTime" : "otherTime"));
            r.add("deliveryOptions", options);
            return r;
        });

        // PrescriptionOrderDetailActivity: orderNo, addressId, needInvoice, orderMemo, jianyao ("0"
        // = decocted, as the screen sends it), deliveryLevel; the order stays unpaid (prepay).
        ENDPOINTS.put("updatePrescriptionOrder", p -> {
            JsonObject o = find("rxOrders", "orderNo", first(p, "orderNo"));
            if (o == null) {
                return fail("订单不存在");
            }
            if (!"prepay".equals(str(o, "status"))) {
                return fail("该订单已支付");
            }
            JsonObject a = address(first(p, "addressId"));
            if (a == null) {
                return fail("请选择邮寄地址");
            }
            boolean processing = "0".equals(first(p, "jianyao"));
            JsonObject option = options(prescription(o), a, processing).get("2".equals(first(p, "deliveryLevel")) ? 1 : 0).getAsJsonObject();
            o.addProperty("processing", processing ? 1 : 0);
            o.add("deliveryLevel", option.get("deliveryLevel"));
            o.add("deliveryLevelName", option.get("name"));
            o.add("deliveryFee", option.get("deliveryFee"));
            o.add("addressId", a.get("addressId"));
            o.add("contactName", a.get("contactName"));
            o.add("contactMobile", a.get("contactMobile"));
            o.addProperty("orderAddress", str(a, "province") + str(a, "city") + str(a, "county") + str(a, "address"));
            o.addProperty("needInvoice", first(p, "needInvoice"));
            o.addProperty("orderMemo", first(p, "orderMemo"));
            o.addProperty("paymentNo", "PAY" + str(o, "orderNo"));
            JsonObject shown = order(o);
            JsonObject r = ack();
            r.addProperty("orderNo", str(o, "orderNo"));
            r.addProperty("paymentNo", str(o, "paymentNo"));
            r.add("price", shown.get("price"));
            r.add("needPayPrice", shown.get("price"));
            r.addProperty("name", str(o, "name"));
            return r;
        });

        // PicPrescriptionActivity, SimplePicturePrescriptionActivity, PicturePrescriptionActivity
        // (picType picture: picPath, picPath2, picPath3 from uploadServlet) and
        // WritePrescriptionActivity (picType text: content): fromAccountNo, patientAccountNo,
        // inquiryFee, memo, qty, processingWay, diagnosis, recordContent.
        ENDPOINTS.put("addPicturePrescription", p -> {
            if (find("doctors", "accountNo", first(p, "fromAccountNo")) == null) {
                return fail("医生不存在");
            }
            boolean text = "text".equals(first(p, "picType"));
            if (text ? first(p, "content").isEmpty() : first(p, "picPath", "picPath2", "picPath3").isEmpty()) {
                return fail(text ? "处方内容不可以为空" : "请添加至少一张图片");
            }
            if (!first(p, "inquiryFee").matches("|\\d+(\\.\\d+)?")) {
                return fail("咨询费格式不正确");
            }
            JsonObject rec = params(p);
            rec.addProperty("prescriptionId", String.valueOf(++seq));
            rec.addProperty("createdOn", format(new Date()));
            if (!store.has("rxPicturePrescriptions")) {
                store.add("rxPicturePrescriptions", new JsonArray());
            }
            store.getAsJsonArray("rxPicturePrescriptions").add(rec);
            JsonObject r = ack();
            r.addProperty("prescriptionId", str(rec, "prescriptionId"));
            r.addProperty("message", "处方已提交，等待药师审核");
            r.add("expressInfo", store.getAsJsonArray("rxPictureExpressInfo").deepCopy());
            return r;
        });
    }

    /** Puts mine under name; where it answers null, the endpoint registered before it (another area's) does, else fail(missing). */
    static void share(String name, String missing, Endpoint mine) {
        chain(name, mine, fail(missing));
    }

    /** Puts under name: the reply of the endpoint registered before (if any, and ACK), with mine added to its array key. */
    static void listed(String name, String key, Items mine) {
        Endpoint before = ENDPOINTS.get(name);
        ENDPOINTS.put(name, p -> {
            JsonObject r = before == null ? null : before.handle(p);
            r = r != null && "ACK".equals(str(r, "errorCode")) ? r : ack();
            if (!r.has(key)) {
                r.add(key, new JsonArray());
            }
            for (JsonObject o : mine.of(p)) {
                r.getAsJsonArray(key).add(o);
            }
            return r;
        });
    }

    /** The doctor's (p's doctorAccountNo) common prescription id. */
    static JsonObject common(String id, Map<String, String> p) {
        JsonObject c = find("rxCommonPrescriptions", "prescriptionId", id);
        return c != null && str(c, "doctorAccountNo").equals(first(p, "doctorAccountNo")) ? c : null;
    }

    /** A copy with the items' drug names, units and prices, the patient's name and totalPrice (x qty doses unless ZCY). */
    static JsonObject expand(JsonObject pr) {
        JsonObject o = pr.deepCopy();
        JsonArray items = new JsonArray();
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonElement e : pr.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject().deepCopy();
            JsonObject d = find("rxDrugs", "drugId", str(it, "drugId"));
            if (d != null) {
                it.addProperty("drugName", str(d, "name"));
                for (String k : new String[] {"unit", "unitPrice", "spec", "par", "takeUnit"}) {
                    if (d.has(k)) {
                        it.add(k, d.get(k));
                    }
                }
                sum = sum.add(new BigDecimal(str(d, "unitPrice")).multiply(new BigDecimal(str(it, "qty"))));
            }
            items.add(it);
        }
        o.add("items", items);
        if (pr.has("qty") && !"ZCY".equals(str(pr, "drugType"))) {
            sum = sum.multiply(new BigDecimal(str(pr, "qty")));
        }
        o.addProperty("totalPrice", sum.setScale(2, RoundingMode.HALF_UP).toPlainString());
        JsonObject patient = find("patients", "accountNo", str(pr, "patientAccountNo"));
        if (patient != null) {
            o.addProperty("patientName", str(patient, "fullName"));
            o.addProperty("fullname", str(patient, "fullName"));
            o.addProperty("sex", str(patient, "sex"));
            o.addProperty("age", str(patient, "age"));
            o.addProperty("mobile", str(patient, "mobile"));
        }
        return o;
    }

    static JsonObject prescription(JsonObject order) {
        return find("rxPatientPrescriptions", "prescriptionId", str(order, "prescriptionId"));
    }

    /** The decoction charge of a herbal prescription: processingChargePerDose x doses. */
    static BigDecimal charges(JsonObject pr) {
        return !"ZY".equals(str(pr, "drugType")) ? BigDecimal.ZERO
                : rule("processingChargePerDose").multiply(new BigDecimal(str(pr, "qty")));
    }

    /** A stored order as the app shows it: its prescription, patient, doctor, charges and price. */
    static JsonObject order(JsonObject o) {
        JsonObject shown = o.deepCopy();
        JsonObject pr = expand(prescription(o));
        pr.addProperty("addByPatient", 0);
        pr.addProperty("orderId", str(o, "orderId"));
        pr.add("expressCompany", o.get("expressCompany"));
        pr.add("expressNo", o.get("expressNo"));
        shown.add("prescription", pr);
        shown.addProperty("fullName", str(pr, "patientName"));
        JsonObject doctor = find("doctors", "accountNo", str(o, "doctorAccountNo"));
        shown.addProperty("doctorName", doctor == null ? "" : str(doctor, "name"));
        shown.addProperty("doctorPic", doctor == null ? "" : str(doctor, "pic"));
        BigDecimal charges = "1".equals(str(o, "processing")) ? charges(pr) : BigDecimal.ZERO;
        shown.addProperty("processingCharges", charges);
        BigDecimal price = new BigDecimal(str(pr, "totalPrice")).add(charges).add(new BigDecimal(str(o, "deliveryFee")));
        shown.addProperty("price", price.setScale(2, RoundingMode.HALF_UP));
        return shown;
    }

    static BigDecimal rule(String key) {
        return new BigDecimal(str(store.getAsJsonObject("rxDeliveryRules"), key));
    }

    static boolean local(JsonObject address) {
        return str(address, "province").equals(str(store.getAsJsonObject("rxDeliveryRules"), "pharmacyProvince"));
    }

    /**
     * Level 1 普通快递 and level 2 顺丰特快 (expressExtra more): local, remote or other by the
     * province, plus processingExtra for decocted herbs; level 1 is free from freeFrom yuan of drugs.
     */
    static JsonArray options(JsonObject pr, JsonObject address, boolean processing) {
        JsonArray remote = store.getAsJsonObject("rxDeliveryRules").getAsJsonArray("remoteProvinces");
        BigDecimal base = rule(local(address) ? "local" : remote.contains(new JsonPrimitive(str(address, "province"))) ? "remote" : "other");
        base = processing ? base.add(rule("processingExtra")) : base;
        boolean free = new BigDecimal(str(expand(pr), "totalPrice")).compareTo(rule("freeFrom")) >= 0;
        JsonArray out = new JsonArray();
        String[] names = {"普通快递", "顺丰特快"};
        for (int level = 1; level <= 2; level++) {
            BigDecimal fee = level == 1 ? base : base.add(rule("expressExtra"));
            JsonObject o = new JsonObject();
            o.addProperty("deliveryLevel", level);
            o.addProperty("name", names[level - 1]);
            o.addProperty("deliveryFee", free && level == 1 ? BigDecimal.ZERO : fee);
            o.addProperty("originalDeliveryFee", free && level == 1 ? fee : BigDecimal.ZERO);
            out.add(o);
        }
        return out;
    }

    /** The stored address (in any of the store's lists: rxAddresses or another area's) with that addressId. */
    static JsonObject address(String id) {
        for (Map.Entry<String, JsonElement> e : store.entrySet()) {
            JsonObject a = e.getValue().isJsonArray() && !id.isEmpty() ? find(e.getKey(), "addressId", id) : null;
            if (a != null && a.has("province")) {
                return a;
            }
        }
        return null;
    }

    /** The upper-case pinyin initial of the name's first character, or "#". */
    static String firstLetter(String name) {
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
        String letter = (pinyin != null && pinyin.length > 0 ? pinyin[0] : name).substring(0, 1).toUpperCase();
        return letter.matches("[A-Z]") ? letter : "#";
    }
}
