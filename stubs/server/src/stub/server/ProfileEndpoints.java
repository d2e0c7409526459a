package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in's endpoints for doctor profile and settings. Seed: seed-profile.json; each
 * doctorProfiles entry is joined to its doctors record at start (so getDoctorInfo answers it),
 * and the record's picture and QR pictures and the materials' samples are served at their paths.
 */
final class ProfileEndpoints {

    private static final String NUMBER = "\\d+(\\.\\d+)?";

    private ProfileEndpoints() {
    }

    static void register() {
        for (Map.Entry<String, JsonElement> e : obj(store, "doctorProfiles").entrySet()) {
            JsonObject d = find("doctors", "accountNo", e.getKey());
            if (d != null) {
                withAll(d, e.getValue().getAsJsonObject());
                for (String k : new String[] {"pic", "qrcodePic", "qrcodePicFroStore"}) {
                    if (d.has(k)) {
                        uploads.put(str(d, k), picture(str(d, k)));
                    }
                }
            }
        }
        for (JsonObject m : list("doctorMaterials")) {
            uploads.put(str(m, "pic"), picture(str(m, "pic")));
        }

        // AccountEditActivity: fromAccountNo, pic (the URL uploadServlet answered); kept as its
        // path, which the screens put after their image host.
        ENDPOINTS.put("updateDoctorPic", p -> set(p, "fromAccountNo", "pic", path(first(p, "pic"))));

        // AccountUpdateActivity: doctorAccountNo, fieldName (summary or description), content.
        ENDPOINTS.put("updateDoctorInfo", p -> {
            String field = first(p, "fieldName");
            if (!field.equals("summary") && !field.equals("description")) {
                return fail("不支持修改该字段");
            }
            return set(p, "doctorAccountNo", field, p.getOrDefault("content", "").trim());
        });

        // SignatureActivity: doctorAccountNo, doctorSignPic (the upload's URL); kept as its path.
        ENDPOINTS.put("updateDoctorSignPic", p -> set(p, "doctorAccountNo", "doctorSignPic", path(first(p, "doctorSignPic"))));

        // ServiceSetingActivity: fromAccountNo, acceptPatientTransfer (0 or 1).
        ENDPOINTS.put("updateAcceptPatientTransfer", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "fromAccountNo"));
            if (d == null || !first(p, "acceptPatientTransfer").matches("[01]")) {
                return fail(d == null ? "医生不存在" : "参数错误");
            }
            d.addProperty("acceptPatientTransfer", Integer.parseInt(first(p, "acceptPatientTransfer")));
            return ack();
        });

        ENDPOINTS.put("getDoctorMaterialList", p -> with(ack(), "materials", "doctorMaterials"));

        // ConsultSetingActivity: doctorAccountNo; each consultItems entry with the doctor's value.
        // UpdatePatientReviewPriceActivity adds patientAccountNo: specialPrice is that patient's
        // fee (saveDoctorPatientReviewPrice), else the doctor's return-visit fee.
        ENDPOINTS.put("getDoctorConsultSetting", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            JsonArray services = new JsonArray();
            for (JsonObject item : list("consultItems")) {
                JsonObject s = item.deepCopy();
                s.addProperty("itemValue", str(d, str(item, "itemName")));
                services.add(s);
            }
            JsonObject r = with(ack(), "tips", "consultSettingTips");
            r.addProperty("openConsult", d.has("openConsult") ? d.get("openConsult").getAsInt() : 0);
            r.add("services", services);
            String patient = first(p, "patientAccountNo");
            if (!patient.isEmpty()) {
                JsonElement special = obj(store, "reviewPrices").get(str(d, "accountNo") + "_" + patient);
                JsonObject item = find("consultItems", "itemName", "returnVisitPrice");
                r.addProperty("specialPrice", special != null ? special.getAsString() : str(d, "returnVisitPrice"));
                r.addProperty("specialPriceTip", "不超过" + str(item, "itemMaxFee") + "元，仅对该患者有效");
            }
            return r;
        });

        // ConsultSetingActivity: doctorAccountNo, firstVisitPrice, returnVisitPrice, openConsult;
        // a blank price keeps the stored one, none may pass its itemMaxFee.
        ENDPOINTS.put("updateDoctorServiceSetting", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            for (JsonObject item : list("consultItems")) {
                JsonObject error = priceError(item, first(p, str(item, "itemName")));
                if (error != null) {
                    return error;
                }
            }
            for (JsonObject item : list("consultItems")) {
                String v = first(p, str(item, "itemName"));
                if (!v.isEmpty()) {
                    d.addProperty(str(item, "itemName"), new BigDecimal(v));
                }
            }
            d.addProperty("openConsult", first(p, "openConsult").equals("0") ? 0 : 1);
            return ack();
        });

        // ConsultSetingActivity: doctorAccountNo; the doctor's stored answerPrice (paid voice answer)
        // and inquiryFee, each as itemName and itemValue.
        ENDPOINTS.put("getDoctorServiceSetting", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            JsonArray services = new JsonArray();
            for (String name : new String[] {"answerPrice", "inquiryFee"}) {
                if (d.has(name)) {
                    JsonObject s = new JsonObject();
                    s.addProperty("itemName", name);
                    s.add("itemValue", d.get(name));
                    services.add(s);
                }
            }
            return StubServer.with("services", services);
        });

        // UpdatePatientReviewPriceActivity: fromAccountNo, patientAccountNo, returnVisitPrice.
        ENDPOINTS.put("saveDoctorPatientReviewPrice", p -> {
            String v = first(p, "returnVisitPrice");
            JsonObject error = priceError(find("consultItems", "itemName", "returnVisitPrice"), v.isEmpty() ? "-" : v);
            if (error != null) {
                return error;
            }
            JsonObject patient = find("patients", "accountNo", first(p, "patientAccountNo"));
            if (patient == null || !str(patient, "doctorAccountNo").equals(first(p, "fromAccountNo"))) {
                return fail("患者不存在");
            }
            obj(store, "reviewPrices").addProperty(first(p, "fromAccountNo") + "_" + first(p, "patientAccountNo"), v);
            return ack();
        });

        // MedicalServiceSetingActivity: fromAccountNo; every catalogue item, avail 1 with the
        // doctor's price when the doctor offers it.
        ENDPOINTS.put("getDoctorMedicalServiceItems", p -> {
            JsonObject offered = obj(obj(store, "doctorServiceItems"), first(p, "fromAccountNo"));
            JsonArray drugs = new JsonArray();
            for (JsonObject item : list("medicalServiceItems")) {
                JsonObject drug = item.deepCopy();
                JsonElement price = offered.get(str(item, "lookupId"));
                drug.addProperty("avail", price == null ? 0 : 1);
                if (price != null) {
                    drug.add("unitPrice", price.deepCopy());
                }
                drugs.add(drug);
            }
            JsonObject r = with(ack(), "tips", "medicalServiceTips");
            r.add("drugs", drugs);
            return r;
        });

        // MedicalServiceSetingActivity: fromAccountNo, dataJson [{lookupId, drugId, unitPrice}]:
        // the services the doctor offers from now on.
        ENDPOINTS.put("updateDoctorMedicalServiceItems", p -> {
            JsonObject offered = new JsonObject();
            for (JsonElement e : JsonParser.parseString(first(p, "dataJson").isEmpty() ? "[]" : first(p, "dataJson")).getAsJsonArray()) {
                JsonObject item = find("medicalServiceItems", "lookupId", str(e.getAsJsonObject(), "lookupId"));
                if (item == null) {
                    return fail("服务项目不存在");
                }
                if (!str(e.getAsJsonObject(), "unitPrice").matches(NUMBER)) {
                    return fail(str(item, "name") + "价格不正确");
                }
                offered.add(str(item, "lookupId"), e.getAsJsonObject().get("unitPrice"));
            }
            obj(store, "doctorServiceItems").add(first(p, "fromAccountNo"), offered);
            return ack();
        });

        // WorkTimeActivity, DoctorFriendDetailActivity: doctorAccountNo; the doctor's clinic times by hospital.
        ENDPOINTS.put("getDoctorWorkTimeSetting", p -> {
            if (find("doctors", "accountNo", first(p, "doctorAccountNo")) == null) {
                return fail("医生不存在");
            }
            JsonObject r = ack();
            r.add("hospitals", worktimesOf(first(p, "doctorAccountNo")).deepCopy());
            return r;
        });

        // WorkTimeAddActivity: doctorAccountNo, hospitalId (editing) or hospitalName (a new
        // clinic), worktimeJson [{week, ampm, work}]: the slots with work 1 replace the clinic's.
        ENDPOINTS.put("updateDoctorWorktimeSetting", p -> {
            if (find("doctors", "accountNo", first(p, "doctorAccountNo")) == null) {
                return fail("医生不存在");
            }
            JsonArray hospitals = worktimesOf(first(p, "doctorAccountNo"));
            JsonObject h = null;
            long maxId = 0;
            for (JsonElement e : hospitals) {
                maxId = Math.max(maxId, e.getAsJsonObject().get("hospitalId").getAsLong());
                h = str(e.getAsJsonObject(), "hospitalId").equals(first(p, "hospitalId")) ? e.getAsJsonObject() : h;
            }
            if (h == null && !first(p, "hospitalId").isEmpty()) {
                return fail("门诊不存在");
            }
            if (h == null && first(p, "hospitalName").isEmpty()) {
                return fail("请输入门诊名称");
            }
            if (h == null) {
                h = new JsonObject();
                h.addProperty("hospitalId", maxId + 100);
                h.addProperty("editWorktime", 1);
                h.addProperty("showPatientOrders", 0);
                hospitals.add(h);
            }
            if (!first(p, "hospitalName").isEmpty()) {
                h.addProperty("hospitalName", first(p, "hospitalName"));
            }
            JsonArray worktimes = new JsonArray();
            for (JsonElement e : JsonParser.parseString(first(p, "worktimeJson")).getAsJsonArray()) {
                JsonObject slot = e.getAsJsonObject();
                if (str(slot, "work").equals("1")) {
                    slot.remove("work");
                    slot.addProperty("export", 0);
                    slot.addProperty("addByDoctor", 1);
                    worktimes.add(slot);
                }
            }
            h.add("worktimes", worktimes);
            return ack();
        });

        // WorkTimeActivity: fromAccountNo, patientAccountNo; the clinic times go to that patient.
        ENDPOINTS.put("sendDoctorWorktime", p -> {
            String doctor = first(p, "fromAccountNo");
            JsonObject patient = find("patients", "accountNo", first(p, "patientAccountNo"));
            if (worktimesOf(doctor).size() == 0) {
                return fail("请先设置坐诊时间");
            }
            if (patient == null || !doctor.equals(str(patient, "doctorAccountNo"))) {
                return fail("患者不存在");
            }
            JsonObject rec = params(p);
            rec.add("hospitals", worktimesOf(doctor).deepCopy());
            rec.addProperty("time", format(new Date()));
            store.getAsJsonArray("worktimeMessages").add(rec);
            return ack();
        });

        // DoctorVedioWorkTimeActivity: fromAccountNo (who books), doctorAccountNo; the video
        // clinic days (dayOffset days after the server came up) and their slots. selfOrder: 1
        // booked by fromAccountNo, 0 booked by another, absent when free.
        ENDPOINTS.put("getDoctorVedioWorkTimeDetailListForPatient", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            JsonArray days = new JsonArray();
            for (JsonElement e : vedioDays(str(d, "accountNo"))) {
                JsonObject day = dated(e.getAsJsonObject());
                for (JsonElement detail : day.getAsJsonArray("details")) {
                    JsonObject slot = detail.getAsJsonObject();
                    if (slot.has("bookedBy")) {
                        slot.addProperty("selfOrder", str(slot, "bookedBy").equals(first(p, "fromAccountNo")) ? 1 : 0);
                        slot.remove("bookedBy");
                    }
                }
                days.add(day);
            }
            JsonObject r = with(ack(), "tips", "vedioTips");
            r.add("doctor", d.deepCopy());
            r.add("workTimes", days);
            return r;
        });

        // VedioWorktimeConfirmActivity: doctorAccountNo, detailId; the doctor and that slot.
        ENDPOINTS.put("getVedioWorktimeInfo", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            JsonObject[] slot = slot(first(p, "doctorAccountNo"), first(p, "detailId"));
            if (d == null || slot == null) {
                return fail(d == null ? "医生不存在" : "该时段不存在");
            }
            JsonObject detail = dated(slot[0]);
            detail.remove("details");
            withAll(detail, slot[1]).remove("bookedBy");
            JsonObject r = with(ack(), "tips", "vedioTips");
            r.add("doctor", d.deepCopy());
            r.add("detail", detail);
            return r;
        });

        // VedioWorktimeConfirmActivity (fromPage voiceComm): doctorAccountNo.
        ENDPOINTS.put("getDoctorVoiceCommInfo", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            JsonObject r = with(ack(), "tips", "vedioTips");
            r.add("doctor", d.deepCopy());
            r.add("voicePrice", d.get("voicePrice"));
            r.add("voiceMinute", d.get("voiceMinute"));
            return r;
        });

        // VedioWorktimeConfirmActivity: fromAccountNo, doctorAccountNo, detailId, actualPatientId,
        // chiefComplain, pic1-3; books the slot for fromAccountNo with an unpaid order.
        ENDPOINTS.put("addDoctorVedioWorkTimeOrder", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            JsonObject[] slot = slot(first(p, "doctorAccountNo"), first(p, "detailId"));
            JsonObject error = d == null ? fail("医生不存在") : slot == null ? fail("该时段不存在")
                    : !str(slot[1], "active").equals("1") ? fail("医生该时段停诊")
                    : slot[1].has("bookedBy") ? fail("该时段已约满") : patientError(p);
            if (error != null) {
                return error;
            }
            slot[1].addProperty("bookedBy", first(p, "fromAccountNo"));
            slot[1].addProperty("orderStatus", "prepay");
            JsonObject day = dated(slot[0]);
            return order(p, slot[0].get("price").getAsBigDecimal(), "视频门诊 " + str(d, "name") + " "
                    + str(day, "workDate") + " " + str(slot[1], "startTime") + "~" + str(slot[1], "endTime"));
        });

        // VedioWorktimeConfirmActivity (fromPage voiceComm): as above, at the doctor's voice price.
        ENDPOINTS.put("addDoctorVoiceCommOrder", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            JsonObject error = d == null ? fail("医生不存在")
                    : !str(d, "voiceAvail").equals("1") ? fail("医生未开通电话问诊") : patientError(p);
            return error != null ? error
                    : order(p, d.get("voicePrice").getAsBigDecimal(), "电话问诊 " + str(d, "name"));
        });
    }

    /** Sets the doctor's (named by p's idKey) key to value. */
    static JsonObject set(Map<String, String> p, String idKey, String key, String value) {
        JsonObject d = find("doctors", "accountNo", first(p, idKey));
        if (d == null) {
            return fail("医生不存在");
        }
        d.addProperty(key, value);
        return ack();
    }

    /** The path of a URL on an image host ("http://host/upload/1.jpg" -> "/upload/1.jpg"). */
    static String path(String url) {
        return url.replaceFirst("^https?://[^/]+", "");
    }

    /** r with a copy of the store's name under key. */
    static JsonObject with(JsonObject r, String key, String name) {
        r.add(key, store.get(name).deepCopy());
        return r;
    }

    /** A blank, malformed or too high fee for a consultItems item, or null. */
    static JsonObject priceError(JsonObject item, String v) {
        if (v.isEmpty()) {
            return null;
        }
        if (!v.matches(NUMBER)) {
            return fail(str(item, "itemTitle") + "格式不正确");
        }
        BigDecimal max = item.get("itemMaxFee").getAsBigDecimal();
        return new BigDecimal(v).compareTo(max) > 0 ? fail(str(item, "itemTitle") + "不能高于" + max + "元") : null;
    }

    static JsonObject patientError(Map<String, String> p) {
        return find("actualPatients", "actualPatientId", first(p, "actualPatientId")) == null ? fail("请选择就诊人") : null;
    }

    /** An unpaid order at price (payments never complete here) and the reply the pay screen reads. */
    static JsonObject order(Map<String, String> p, BigDecimal price, String name) {
        JsonArray orders = store.getAsJsonArray("vedioWorktimeOrders");
        JsonObject o = params(p);
        o.addProperty("orderNo", "VW" + (10001 + orders.size()));
        o.addProperty("paymentNo", "PAY" + (10001 + orders.size()));
        o.addProperty("name", name);
        o.addProperty("price", price);
        o.addProperty("needPayPrice", price);
        o.addProperty("usedAccountBalance", 0);
        o.addProperty("orderStatus", "prepay");
        o.addProperty("createdOn", format(new Date()));
        orders.add(o);
        return withAll(ack(), o);
    }

    /** The services a doctor offers: medicalServiceItems at the doctor's prices (doctorServiceItems). */
    static JsonArray servicesOf(String doctor) {
        JsonObject offered = obj(obj(store, "doctorServiceItems"), doctor);
        JsonArray out = new JsonArray();
        for (JsonObject item : list("medicalServiceItems")) {
            if (offered.has(str(item, "lookupId"))) {
                JsonObject drug = item.deepCopy();
                drug.addProperty("unitPrice", offered.get(str(item, "lookupId")).getAsDouble());
                out.add(drug);
            }
        }
        return out;
    }

    static JsonArray worktimesOf(String doctor) {
        JsonObject all = obj(store, "doctorWorktimes");
        if (!all.has(doctor)) {
            all.add(doctor, new JsonArray());
        }
        return all.getAsJsonArray(doctor);
    }

    static JsonArray vedioDays(String doctor) {
        JsonElement days = obj(store, "vedioWorktimes").get(doctor);
        return days == null ? new JsonArray() : days.getAsJsonArray();
    }

    /** The stored day and slot of a doctor's video clinic slot, or null. */
    static JsonObject[] slot(String doctor, String detailId) {
        for (JsonElement day : vedioDays(doctor)) {
            for (JsonElement detail : day.getAsJsonObject().getAsJsonArray("details")) {
                if (str(detail.getAsJsonObject(), "detailId").equals(detailId)) {
                    return new JsonObject[] {day.getAsJsonObject(), detail.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    /** A copy of a video clinic day with its workDate and weekName. */
    static JsonObject dated(JsonObject day) {
        JsonObject copy = day.deepCopy();
        Calendar c = Calendar.getInstance();
        c.setTime(START);
        c.add(Calendar.DAY_OF_MONTH, day.get("dayOffset").getAsInt());
        copy.addProperty("workDate", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
        copy.addProperty("weekName", "周" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1));
        return copy;
    }

    /** A 21x21-module black and white picture standing in for a QR code or sample (not a scannable one). */
    static byte[] picture(String seed) {
        BufferedImage img = new BufferedImage(84, 84, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 84; y++) {
            for (int x = 0; x < 84; x++) {
                int bit = (seed.hashCode() >>> ((x / 4 * 7 + y / 4 * 3) % 31)) & 1;
                img.setRGB(x, y, bit == 1 ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
