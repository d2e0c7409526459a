package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's endpoints for records and inquiries. Store (seed-records.json): actualPatients
 * (family members of a patient account), medicalRecords (patient accountNo -> records),
 * medicineInquiryOrders, inquirySheetTemplates, medicalInquiryTips, reportsToDoctor,
 * referralTips, referralRecords, provinces, doctorZLDrugs; sentInquirySheets and
 * materialApplications are added on first use.
 */
final class RecordsEndpoints {

    private static int seq = 10000;

    private RecordsEndpoints() {
    }

    static void register() {
        // PatientRecordActivity and others: doctorAccountNo, patientAccountNo.
        ENDPOINTS.put("getDoctorActualPatients", p -> {
            JsonArray found = new JsonArray();
            for (JsonObject a : list("actualPatients")) {
                if (str(a, "patientAccountNo").equals(first(p, "patientAccountNo"))) {
                    found.add(a.deepCopy());
                }
            }
            JsonObject r = ack();
            r.add("actualPatients", found);
            return r;
        });

        // MedicalInquiryConfirmActivity: actualPatientId.
        ENDPOINTS.put("getActualPatientDetail", p -> {
            JsonObject a = find("actualPatients", "actualPatientId", first(p, "actualPatientId"));
            if (a == null) {
                return fail("就诊人不存在");
            }
            JsonObject r = ack();
            r.add("actualPatient", a.deepCopy());
            return r;
        });

        // PatientRecordActivity: patientAccountNo, actualPatientId (optional), pageNumber; newest
        // (then last added) first.
        ENDPOINTS.put("getPatientMedicalRecordsV2", p -> {
            String patient = first(p, "patientAccountNo");
            JsonElement records = obj(store, "medicalRecords").get(patient);
            if (records == null && find("patients", "accountNo", patient) == null) {
                return fail("患者不存在");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : records == null ? new JsonArray() : records.getAsJsonArray()) {
                if (matches(e.getAsJsonObject(), p, "actualPatientId")) {
                    found.add(0, e.getAsJsonObject());
                }
            }
            found.sort((a, b) -> str(b, "createdOn").compareTo(str(a, "createdOn")));
            return page(found, p, "medicalRecords");
        });

        // MedicalRecordEditActivity (fromPage inquirySheet): doctorAccountNo, actualPatientId,
        // chiefComplain, pic1..pic3. The sheet is a medical record of the family member's account.
        ENDPOINTS.put("addInquirySheetV2", p -> {
            JsonObject error = inquiryError(p);
            if (error != null) {
                return error;
            }
            JsonObject r = ack();
            r.addProperty("errorMsg", "问诊单提交成功");
            r.addProperty("medicalRecordId", str(addRecord(p), "recordId"));
            return r;
        });

        // InquiryDetailActivity: medicalRecordId; the record with its family member's history.
        ENDPOINTS.put("getPatientInquirySheet", p -> {
            JsonObject rec = record(first(p, "medicalRecordId"));
            if (rec == null) {
                return fail("问诊单不存在");
            }
            JsonObject a = find("actualPatients", "actualPatientId", str(rec, "actualPatientId"));
            JsonObject sheet = new JsonObject();
            for (String k : new String[] {"fullName", "sex", "age", "chiefComplain"}) {
                sheet.addProperty(k, str(rec, k));
            }
            for (String k : new String[] {"marriage", "anamnesis", "medicalHistory"}) {
                sheet.addProperty(k, a == null ? "" : str(a, k));
            }
            JsonObject r = ack();
            r.add("inquirySheet", sheet);
            return r;
        });

        ENDPOINTS.put("getCommonInquirySheetsList", p -> {
            JsonObject r = ack();
            r.add("inquirySheets", store.getAsJsonArray("inquirySheetTemplates").deepCopy());
            return r;
        });

        // DoctorInquirySheetSendActivity: fromAccountNo, patientAccountNo, sheetId.
        ENDPOINTS.put("sendInquirySheet", p -> {
            JsonObject sheet = find("inquirySheetTemplates", "sheetId", first(p, "sheetId"));
            if (sheet == null) {
                return fail("问诊单不存在");
            }
            if (find("patients", "accountNo", first(p, "patientAccountNo")) == null) {
                return fail("患者不存在");
            }
            JsonObject sent = params(p);
            sent.addProperty("title", str(sheet, "title"));
            sent.addProperty("time", format(new Date()));
            listOf("sentInquirySheets").add(sent);
            return ack();
        });

        // MedicalInquiryConfirmActivity: doctorAccountNo; the doctor, the price (first visit price), tips.
        ENDPOINTS.put("getMedicalInquiryInfo", p -> {
            JsonObject d = find("doctors", "accountNo", first(p, "doctorAccountNo"));
            if (d == null) {
                return fail("医生不存在");
            }
            JsonObject r = ack();
            r.add("doctor", d.deepCopy());
            r.addProperty("price", d.has("firstVisitPrice") ? d.get("firstVisitPrice").getAsDouble() : 0);
            r.add("tips", store.getAsJsonArray("medicalInquiryTips").deepCopy());
            return r;
        });

        // MedicalInquiryConfirmActivity: as addInquirySheetV2 plus diagnosis, dataJson (the drugs);
        // the order waits for the patient's payment ("prepay").
        ENDPOINTS.put("addMedicineInquiryOrder", p -> {
            JsonObject error = inquiryError(p);
            if (error != null) {
                return error;
            }
            JsonObject rec = addRecord(p);
            JsonObject order = new JsonObject();
            order.addProperty("orderNo", "M" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + (++seq));
            for (String k : new String[] {"doctorAccountNo", "patientAccountNo", "actualPatientId", "createdOn"}) {
                order.addProperty(k, str(rec, k));
            }
            order.addProperty("medicalRecordId", str(rec, "recordId"));
            order.addProperty("status", "prepay");
            order.addProperty("drugJson", first(p, "dataJson"));
            store.getAsJsonArray("medicineInquiryOrders").add(order);
            JsonObject r = ack();
            r.addProperty("orderNo", str(order, "orderNo"));
            return r;
        });

        // MedicineInquiryDetailActivity: orderNo; the order with its record and family member.
        ENDPOINTS.put("getOrderDetail", p -> {
            JsonObject o = find("medicineInquiryOrders", "orderNo", first(p, "orderNo"));
            if (o == null) {
                return fail("订单不存在");
            }
            JsonObject rec = record(str(o, "medicalRecordId"));
            JsonObject a = find("actualPatients", "actualPatientId", str(o, "actualPatientId"));
            JsonObject order = new JsonObject();
            for (String k : new String[] {"fullName", "sex", "age", "marriage"}) {
                order.addProperty(k, str(a, k));
            }
            order.addProperty("status", str(o, "status"));
            if (!str(o, "drugJson").isEmpty()) {
                order.addProperty("drugJson", str(o, "drugJson"));
            }
            JsonObject mr = new JsonObject();
            for (String k : new String[] {"chiefComplain", "diagnosis", "pic1", "pic2", "pic3", "pic4", "pic5"}) {
                mr.addProperty(k, rec == null ? "" : str(rec, k));
            }
            order.add("medicalRecord", mr);
            order.add("actualPatient", a.deepCopy());
            JsonObject r = ack();
            r.add("order", order);
            return r;
        });

        // MedicineInquiryDetailActivity: fromAccountNo (the doctor), orderNo.
        ENDPOINTS.put("doctorRejectMedicineInquiry", p -> {
            JsonObject o = find("medicineInquiryOrders", "orderNo", first(p, "orderNo"));
            if (o == null || !str(o, "doctorAccountNo").equals(first(p, "fromAccountNo"))) {
                return fail("开药申请不存在");
            }
            if (str(o, "status").equals("cancel") || str(o, "status").equals("consume")) {
                return fail("该开药申请已处理");
            }
            o.addProperty("status", "cancel");
            JsonObject r = ack();
            r.addProperty("message", "已拒绝开药");
            return r;
        });

        // ReportToDoctorActivity: fromAccountNo (the doctor), reportStatus, pageNumber, pageSize.
        ENDPOINTS.put("getReportToDoctorListFromDoctor", p -> {
            if (find("doctors", "accountNo", first(p, "fromAccountNo")) == null) {
                return fail("账号不存在");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject rep : list("reportsToDoctor")) {
                if (str(rep, "doctorAccountNo").equals(first(p, "fromAccountNo")) && str(rep, "reportStatus").equals(first(p, "reportStatus"))) {
                    JsonObject patient = find("patients", "accountNo", str(rep, "patientAccountNo"));
                    JsonObject report = rep.deepCopy();
                    report.addProperty("fullName", str(patient, "fullName"));
                    report.addProperty("mobile", str(patient, "mobile"));
                    JsonObject item = new JsonObject();
                    item.add("patient", patient.deepCopy());
                    item.add("reportToDoctor", report);
                    found.add(item);
                }
            }
            return page(found, p, "reports");
        });

        // ReportToDoctorActivity, ReportDetailActivyt: reportId, doctorAccountNo, reportStatus (1 agree, 2 reject).
        ENDPOINTS.put("confirmReportToDoctor", p -> {
            JsonObject rep = find("reportsToDoctor", "reportId", first(p, "reportId"));
            if (rep == null || !str(rep, "doctorAccountNo").equals(first(p, "doctorAccountNo"))) {
                return fail("报到不存在");
            }
            if (!str(rep, "reportStatus").equals("0")) {
                return fail("该报到已处理");
            }
            if (!first(p, "reportStatus").matches("[12]")) {
                return fail("处理结果不正确");
            }
            rep.addProperty("reportStatus", Integer.parseInt(first(p, "reportStatus")));
            return ack();
        });

        ENDPOINTS.put("getReverralRecordTips", p -> withAll(ack(), obj(store, "referralTips")));

        // ReferralRecordAddActivity: fromAccountNo, toAccountNo, patientAccountNo, recordType
        // (0 referral, 1 consultation, with price), content, pic1..pic3.
        ENDPOINTS.put("addReferralRecord", p -> {
            String type = first(p, "recordType");
            if (!type.matches("[01]")) {
                return fail("请选择转诊或会诊");
            }
            if (find("doctors", "accountNo", first(p, "toAccountNo")) == null) {
                return fail("请选择医生");
            }
            if (find("patients", "accountNo", first(p, "patientAccountNo")) == null) {
                return fail("请选择患者");
            }
            if (first(p, "content").isEmpty()) {
                return fail("请输入患者病情");
            }
            if (type.equals("1") && !first(p, "price").matches("\\d+(\\.\\d{1,2})?")) {
                return fail("医生服务费格式不正确");
            }
            JsonObject rec = new JsonObject();
            int id = 0;
            for (JsonObject o : list("referralRecords")) {
                id = Math.max(id, o.get("referralRecordId").getAsInt());
            }
            rec.addProperty("referralRecordId", id + 1);
            for (String k : new String[] {"fromAccountNo", "toAccountNo", "patientAccountNo", "recordType", "content", "pic1", "pic2", "pic3"}) {
                rec.addProperty(k, first(p, k));
            }
            if (type.equals("1")) {
                rec.addProperty("price", first(p, "price"));
            }
            rec.addProperty("status", 0);
            rec.addProperty("createdOn", format(new Date()));
            store.getAsJsonArray("referralRecords").add(rec);
            JsonObject r = ack();
            r.addProperty("referralRecordId", id + 1);
            return r;
        });

        // ReferralRecordDetailActivity: fromAccountNo, referralRecordId; acceptOpt 1 for the receiving doctor.
        ENDPOINTS.put("getReferralRecordDetail", p -> {
            JsonObject rec = referral(p, false);
            if (rec == null) {
                return fail("转诊单不存在");
            }
            JsonObject patient = find("patients", "accountNo", str(rec, "patientAccountNo"));
            JsonObject out = rec.deepCopy();
            for (String k : new String[] {"fullName", "sex", "age", "mobile"}) {
                out.addProperty(k, str(patient, k));
            }
            out.addProperty("typeName", str(rec, "recordType").equals("1") ? "会诊" : "转诊");
            out.addProperty("acceptOpt", str(rec, "toAccountNo").equals(first(p, "fromAccountNo")) ? 1 : 0);
            out.addProperty("statusName", new String[] {"待处理", "已同意", "已拒绝"}[rec.get("status").getAsInt()]);
            JsonObject r = ack();
            r.add("referralRecord", out);
            return r;
        });

        // ReferralRecordDetailActivity: fromAccountNo (the receiving doctor), referralRecordId, status (1 agree, 2 reject).
        ENDPOINTS.put("updateReferralRecordStatus", p -> {
            JsonObject rec = referral(p, true);
            if (rec == null) {
                return fail("转诊单不存在");
            }
            if (rec.get("status").getAsInt() != 0) {
                return fail("该转诊单已处理");
            }
            if (!first(p, "status").matches("[12]")) {
                return fail("处理结果不正确");
            }
            rec.addProperty("status", Integer.parseInt(first(p, "status")));
            return ack();
        });

        ENDPOINTS.put("getProvincesWithCities", p -> {
            JsonObject r = ack();
            r.add("provinces", store.getAsJsonArray("provinces").deepCopy());
            return r;
        });

        // MedicalRecordAddActivity: fromAccountNo, lookupId (the material), memo, address.
        ENDPOINTS.put("saveDoctorMaterial", p -> {
            if (!first(p, "lookupId").matches("\\d+")) {
                return fail("请选择申领物料");
            }
            if (first(p, "address").isEmpty()) {
                return fail("请输入邮寄地址");
            }
            JsonObject rec = params(p);
            rec.addProperty("time", format(new Date()));
            listOf("materialApplications").add(rec);
            return ack();
        });

        // MedicalRecordListActivity, ZLDrugListActivity: fromAccountNo; the doctor's ZL drugs under "doctors".
        ENDPOINTS.put("getDoctorZLDrugs", p -> {
            if (find("doctors", "accountNo", first(p, "fromAccountNo")) == null) {
                return fail("账号不存在");
            }
            JsonArray drugs = new JsonArray();
            for (JsonObject d : list("doctorZLDrugs")) {
                if (str(d, "doctorAccountNo").equals(first(p, "fromAccountNo"))) {
                    drugs.add(d.deepCopy());
                }
            }
            JsonObject r = ack();
            r.add("doctors", drugs);
            return r;
        });
    }

    /** The rule an inquiry (sheet or medicine order) breaks, or null. */
    static JsonObject inquiryError(Map<String, String> p) {
        if (find("doctors", "accountNo", first(p, "doctorAccountNo")) == null) {
            return fail("医生不存在");
        }
        if (find("actualPatients", "actualPatientId", first(p, "actualPatientId")) == null) {
            return fail("请选择就诊人");
        }
        return first(p, "chiefComplain").isEmpty() ? fail("请输入病情主诉") : null;
    }

    /** Adds p's record (chiefComplain, diagnosis, pics) to the family member's account. */
    static JsonObject addRecord(Map<String, String> p) {
        JsonObject a = find("actualPatients", "actualPatientId", first(p, "actualPatientId"));
        JsonObject rec = new JsonObject();
        rec.addProperty("recordId", String.valueOf(++seq));
        for (String k : new String[] {"patientAccountNo", "actualPatientId", "fullName", "sex", "age"}) {
            rec.addProperty(k, str(a, k));
        }
        for (String k : new String[] {"doctorAccountNo", "chiefComplain", "diagnosis", "pic1", "pic2", "pic3"}) {
            rec.addProperty(k, first(p, k));
        }
        rec.addProperty("createdOn", format(new Date()));
        JsonObject records = obj(store, "medicalRecords");
        if (!records.has(str(a, "patientAccountNo"))) {
            records.add(str(a, "patientAccountNo"), new JsonArray());
        }
        records.getAsJsonArray(str(a, "patientAccountNo")).add(rec);
        return rec;
    }

    /** The stored medical record with this recordId, of any account. */
    static JsonObject record(String recordId) {
        for (Map.Entry<String, JsonElement> e : obj(store, "medicalRecords").entrySet()) {
            for (JsonElement rec : e.getValue().getAsJsonArray()) {
                if (str(rec.getAsJsonObject(), "recordId").equals(recordId)) {
                    return rec.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** p's referral record if fromAccountNo is its receiving doctor (or, unless receiverOnly, its sender). */
    static JsonObject referral(Map<String, String> p, boolean receiverOnly) {
        JsonObject rec = find("referralRecords", "referralRecordId", first(p, "referralRecordId"));
        String me = first(p, "fromAccountNo");
        return rec != null && (str(rec, "toAccountNo").equals(me) || !receiverOnly && str(rec, "fromAccountNo").equals(me)) ? rec : null;
    }

    static JsonArray listOf(String name) {
        if (!store.has(name)) {
            store.add(name, new JsonArray());
        }
        return store.getAsJsonArray(name);
    }
}
