package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The stand-in's endpoints for patients: a doctor's patients (the store's "patients"), their
 * groups (patientTags: doctorAccountNo, tagName, members), the black list, an account's family
 * members (the records' actualPatients, owned by patientAccountNo), addresses (patientAddresses) and regions
 * (patientLocs). seed-patients.json's morePatients (of d10002) join "patients" at start.
 */
final class PatientsEndpoints {

    private PatientsEndpoints() {
    }

    static final String[] RELATIONS = {"自己", "夫妻", "儿子", "女儿", "爸爸", "妈妈", "姐妹", "兄弟"};

    static void register() {
        JsonElement guests = store.remove("morePatients");
        if (guests != null) {
            store.getAsJsonArray("patients").addAll(guests.getAsJsonArray());
        }
        syncTags();
        for (JsonObject patient : list("patients")) {
            pinyin(patient);
        }

        // NewPatientActivity, ImportPatientActivity: doctorAccountNo, fullName, mobile (a contact's,
        // maybe with spaces), sex, age, memo.
        ENDPOINTS.put("addDoctorPatient", p -> {
            String doctor = first(p, "doctorAccountNo");
            if (find("doctors", "accountNo", doctor) == null) {
                return fail("医生不存在");
            }
            if (first(p, "fullName").isEmpty()) {
                return fail("请输入患者姓名");
            }
            String mobile = first(p, "mobile").replaceAll("[\\s-]", "");
            if (!mobile.matches("\\d{11}")) {
                return fail("手机号格式不正确");
            }
            for (JsonObject o : list("patients")) {
                if (doctor.equals(str(o, "doctorAccountNo")) && mobile.equals(str(o, "mobile"))) {
                    return fail("该患者已在您的患者列表中");
                }
            }
            int max = 30000;
            for (JsonObject o : list("patients")) {
                max = str(o, "accountNo").matches("p\\d+") ? Math.max(max, Integer.parseInt(str(o, "accountNo").substring(1))) : max;
            }
            JsonObject patient = new JsonObject();
            patient.addProperty("accountNo", "p" + (max + 1));
            for (String k : new String[] {"fullName", "sex", "memo"}) {
                patient.addProperty(k, first(p, k));
            }
            patient.addProperty("mobile", mobile);
            if (first(p, "age").matches("\\d{1,3}")) {
                patient.addProperty("age", Integer.parseInt(first(p, "age")));
            }
            patient.addProperty("guest", 1);
            patient.addProperty("doctorAccountNo", doctor);
            pinyin(patient);
            store.getAsJsonArray("patients").add(patient);
            JsonObject r = ack();
            r.addProperty("accountNo", str(patient, "accountNo"));
            r.addProperty("pinYin", str(patient, "pingyin"));
            r.add("patientInfo", patient.deepCopy());
            return r;
        });

        // PatientActivity: doctorAccountNo, patientAccountNo; the patient leaves the list and its groups.
        ENDPOINTS.put("delDoctorPatient", p -> {
            JsonObject patient = patientOf(first(p, "doctorAccountNo"), first(p, "patientAccountNo"));
            if (patient == null) {
                return fail("患者不存在");
            }
            store.getAsJsonArray("patients").remove(patient);
            for (JsonObject tag : tagsOf(first(p, "doctorAccountNo"))) {
                tag.getAsJsonArray("members").remove(new JsonPrimitive(str(patient, "accountNo")));
            }
            syncTags();
            return ack();
        });

        // PatientActivity: fromAccountNo, toAccountNo (+ account types); one chatId per pair.
        ENDPOINTS.put("addChat", p -> {
            if (first(p, "toAccountNo").isEmpty()) {
                return fail("聊天对象不存在");
            }
            JsonObject chat = null;
            for (JsonObject c : list("chats")) {
                chat = matches(c, p, "fromAccountNo", "toAccountNo") ? c : chat;
            }
            if (chat == null) {
                chat = params(p);
                chat.addProperty("chatId", String.valueOf(list("chats").size() + 1));
                addTo("chats", chat);
            }
            JsonObject r = ack();
            r.addProperty("chatId", str(chat, "chatId"));
            return r;
        });

        // UpdatePatientInfoActivity, EditActivity: patientAccountNo, doctorAccountNo, fullName, mobile,
        // sex, marriage, birthday, cityName, memo, pic.
        ENDPOINTS.put("updatePatientInfo", p -> {
            JsonObject patient = first(p, "doctorAccountNo").matches("null|")
                    ? find("patients", "accountNo", first(p, "patientAccountNo"))
                    : patientOf(first(p, "doctorAccountNo"), first(p, "patientAccountNo"));
            if (patient == null) {
                return fail("患者不存在");
            }
            if (p.containsKey("fullName") && first(p, "fullName").isEmpty()) {
                return fail("姓名不可以为空");
            }
            if (!first(p, "mobile").isEmpty() && !first(p, "mobile").matches("\\d{11}")) {
                return fail("手机号格式不正确");
            }
            updateProfile(patient, p);
            patient.remove("pingyin");
            pinyin(patient);
            if (!first(p, "mobile").isEmpty()) {
                patient.addProperty("mobile", first(p, "mobile"));
            }
            if (p.containsKey("memo")) {
                patient.addProperty("memo", p.get("memo").trim());
            }
            return ack();
        });

        // UpdatePatientMemoTagActivity: fromAccountNo (the doctor), patientAccountNo, memo.
        ENDPOINTS.put("updateDoctorPatientMemo", p -> {
            JsonObject patient = patientOf(first(p, "fromAccountNo"), first(p, "patientAccountNo"));
            if (patient == null) {
                return fail("患者不存在");
            }
            patient.addProperty("memo", p.getOrDefault("memo", "").trim());
            return ack();
        });

        // PatientGroupActivity: doctorAccountNo; tags [{tagName, patientNum}].
        ENDPOINTS.put("getDoctorPatientTagNum", p -> {
            JsonArray tags = new JsonArray();
            for (JsonObject tag : tagsOf(first(p, "doctorAccountNo"))) {
                JsonObject t = new JsonObject();
                t.addProperty("tagId", str(tag, "tagName")); // a group is known by its name
                t.addProperty("tagName", str(tag, "tagName"));
                t.addProperty("patientNum", tag.getAsJsonArray("members").size());
                tags.add(t);
            }
            JsonObject r = ack();
            r.add("tags", tags);
            return r;
        });

        // PatientToGroupActivity, UpdatePatientTagActivity: doctorAccountNo, fromAccountNo (the
        // patient); every group of the doctor with exist Y/N.
        ENDPOINTS.put("getPatientToDoctorTags", p -> {
            JsonArray tags = new JsonArray();
            for (JsonObject tag : tagsOf(first(p, "doctorAccountNo"))) {
                JsonObject t = new JsonObject();
                t.addProperty("tagName", str(tag, "tagName"));
                t.addProperty("exist", members(tag).contains(first(p, "fromAccountNo")) ? "Y" : "N");
                tags.add(t);
            }
            JsonObject r = ack();
            r.add("tags", tags);
            return r;
        });

        // PatientGroupMembersActivity: doctorAccountNo, tagName; the members' patient records.
        ENDPOINTS.put("getDoctorPatientsByTag", p -> {
            JsonObject tag = tag(first(p, "doctorAccountNo"), first(p, "tagName"));
            if (tag == null) {
                return fail("分组不存在");
            }
            JsonArray patients = new JsonArray();
            for (String no : members(tag)) {
                JsonObject patient = patientOf(first(p, "doctorAccountNo"), no);
                if (patient != null) {
                    patients.add(patient.deepCopy());
                }
            }
            JsonObject r = ack();
            r.add("patients", patients);
            return r;
        });

        // PatientGroupMembersActivity, PatientToGroupActivity: doctorAccountNo, tagName, oldTagName
        // (renames), patientAccountNos (repeated: joined by commas); makes the group if new.
        ENDPOINTS.put("addDoctorPatientTag", p -> tagMembers(p, true));
        ENDPOINTS.put("batchDeleteDoctorPatientTag", p -> tagMembers(p, false));

        // PatientGroupActivity, PatientGroupMembersActivity: doctorAccountNo, tagName.
        ENDPOINTS.put("delPatientTag", p -> {
            JsonObject tag = tag(first(p, "doctorAccountNo"), first(p, "tagName"));
            if (tag == null) {
                return fail("分组不存在");
            }
            store.getAsJsonArray("patientTags").remove(tag);
            syncTags();
            return ack();
        });

        // UpdatePatientTagActivity: fromAccountNo (the doctor), patientAccountNo, tagName (the
        // patient's groups, comma separated; new names make groups, "" leaves them all).
        ENDPOINTS.put("updateDoctorPatientTag", p -> {
            String doctor = first(p, "fromAccountNo");
            String no = first(p, "patientAccountNo");
            if (patientOf(doctor, no) == null) {
                return fail("患者不存在");
            }
            List<String> wanted = Arrays.asList(p.getOrDefault("tagName", "").trim().split("\\s*[,，]\\s*"));
            for (String name : wanted) {
                if (!name.isEmpty() && tag(doctor, name) == null) {
                    newTag(doctor, name);
                }
            }
            for (JsonObject tag : tagsOf(doctor)) {
                JsonArray m = tag.getAsJsonArray("members");
                m.remove(new JsonPrimitive(no));
                if (wanted.contains(str(tag, "tagName"))) {
                    m.add(no);
                }
            }
            syncTags();
            return ack();
        });

        // BlackListActivity: fromAccountNo (the doctor).
        ENDPOINTS.put("getDoctorPatientsInBlackList", p -> {
            JsonObject r = ack();
            r.add("patients", ownedBy("blackListPatients", "doctorAccountNo", first(p, "fromAccountNo")));
            return r;
        });

        // ActualPatientListActivity, ActualPatientSelectActivity: fromAccountNo (the account whose
        // family members they are).
        ENDPOINTS.put("getActualPatients", p -> {
            JsonObject r = ack();
            r.add("patients", ownedBy("actualPatients", "patientAccountNo", first(p, "fromAccountNo")));
            return r;
        });

        // ActualPatientAddActivity, ActualPatientEditActivity: fromAccountNo, actualPatientId ("" adds
        // one), fullName, sex, marriage, age, familyRelation, mobile, idNumber, medicalHistory,
        // anamnesis, inPregnancy, liverFunction, renalFunction, nickName.
        ENDPOINTS.put("addActualPatient", p -> {
            String owner = first(p, "fromAccountNo");
            JsonObject member = familyMember(owner, first(p, "actualPatientId"));
            if (member == null && !first(p, "actualPatientId").isEmpty()) {
                return fail("就诊人不存在");
            }
            if (first(p, "fullName").isEmpty()) {
                return fail("请输入真实姓名");
            }
            if (!first(p, "age").matches("\\d{1,3}")) {
                return fail("年龄格式不正确");
            }
            if (member == null) {
                long max = 500;
                for (JsonObject o : list("actualPatients")) {
                    max = Math.max(max, o.get("actualPatientId").getAsLong());
                }
                member = new JsonObject();
                member.addProperty("actualPatientId", max + 1);
                member.addProperty("patientAccountNo", owner);
                addTo("actualPatients", member);
            }
            for (String k : new String[] {"fullName", "sex", "marriage", "mobile", "idNumber", "medicalHistory", "anamnesis", "nickName"}) {
                if (p.containsKey(k)) {
                    member.addProperty(k, p.get(k).trim());
                }
            }
            for (String k : new String[] {"age", "familyRelation", "inPregnancy", "liverFunction", "renalFunction"}) {
                if (first(p, k).matches("\\d{1,3}")) {
                    member.addProperty(k, Integer.parseInt(first(p, k)));
                }
            }
            int relation = member.has("familyRelation") ? member.get("familyRelation").getAsInt() : -1;
            member.addProperty("relationName", relation >= 0 && relation < RELATIONS.length ? RELATIONS[relation] : relation == 10 ? "其他" : "");
            JsonObject r = ack();
            r.addProperty("actualPatientId", member.get("actualPatientId").getAsLong());
            return r;
        });

        // ActualPatientAddActivity: fromAccountNo, actualPatientId; the account itself stays.
        ENDPOINTS.put("delActualPatient", p -> {
            JsonObject member = familyMember(first(p, "fromAccountNo"), first(p, "actualPatientId"));
            if (member == null) {
                return fail("就诊人不存在");
            }
            if ("0".equals(str(member, "familyRelation"))) {
                return fail("不能删除本人");
            }
            store.getAsJsonArray("actualPatients").remove(member);
            return ack();
        });

        ENDPOINTS.put("getHistoryOfPastIllness", p -> {
            JsonObject r = ack();
            r.add("illness", store.getAsJsonArray("pastIllnesses").deepCopy());
            return r;
        });

        // AddressListActivity: patientAccountNo; region names filled in from patientLocs.
        ENDPOINTS.put("getPatientAddresses", p -> {
            JsonArray addresses = ownedBy("patientAddresses", "patientAccountNo", first(p, "patientAccountNo"));
            for (JsonElement e : addresses) {
                JsonObject a = e.getAsJsonObject();
                a.addProperty("province", str(loc(str(a, "provinceId")), "name"));
                a.addProperty("city", str(loc(str(a, "cityId")), "name"));
                a.addProperty("county", str(loc(str(a, "countyId")), "name"));
            }
            JsonObject r = ack();
            r.add("addresses", addresses);
            return r;
        });

        // AddressNewActivity: patientAccountNo, provinceId, cityId, countyId, contactName,
        // contactMobile, address, defaultAddress ("true"/"false"); result = the new addressId.
        ENDPOINTS.put("addPatientAddress", p -> {
            if (loc(first(p, "cityId")).size() == 0) {
                return fail("请选择城市");
            }
            if (first(p, "address").isEmpty()) {
                return fail("请输入邮寄地址");
            }
            if (first(p, "contactName").isEmpty()) {
                return fail("请输入联系人");
            }
            if (!first(p, "contactMobile").matches("\\d{11}")) {
                return fail("联系电话格式不正确");
            }
            boolean isDefault = "true".equals(first(p, "defaultAddress"));
            long max = 700;
            for (JsonObject o : list("patientAddresses")) {
                max = Math.max(max, o.get("addressId").getAsLong());
                if (isDefault && str(o, "patientAccountNo").equals(first(p, "patientAccountNo"))) {
                    o.addProperty("defaultAddress", false);
                }
            }
            JsonObject a = new JsonObject();
            a.addProperty("addressId", max + 1);
            for (String k : new String[] {"patientAccountNo", "contactName", "contactMobile", "address"}) {
                a.addProperty(k, first(p, k));
            }
            for (String k : new String[] {"provinceId", "cityId", "countyId"}) {
                if (loc(first(p, k)).size() > 0) {
                    a.addProperty(k, Long.parseLong(first(p, k)));
                }
            }
            a.addProperty("defaultAddress", isDefault);
            addTo("patientAddresses", a);
            JsonObject r = ack();
            r.addProperty("message", "地址已保存");
            r.addProperty("result", String.valueOf(max + 1));
            return r;
        });

        // AddressListActivity: addressId.
        ENDPOINTS.put("delPatientAddresses", p -> {
            JsonObject a = find("patientAddresses", "addressId", first(p, "addressId"));
            if (a == null) {
                return fail("地址不存在");
            }
            store.getAsJsonArray("patientAddresses").remove(a);
            return ack();
        });

        // AddressNewActivity: provinces [{locId, name, cities [{locId, name, counties [...]}]}].
        ENDPOINTS.put("getAllLocs", p -> {
            JsonObject r = ack();
            r.add("provinces", store.getAsJsonArray("patientLocs").deepCopy());
            return r;
        });
    }

    static JsonObject patientOf(String doctor, String accountNo) {
        for (JsonObject o : list("patients")) {
            if (doctor.equals(str(o, "doctorAccountNo")) && accountNo.equals(str(o, "accountNo"))) {
                return o;
            }
        }
        return null;
    }

    static List<JsonObject> tagsOf(String doctor) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject tag : list("patientTags")) {
            if (doctor.equals(str(tag, "doctorAccountNo"))) {
                out.add(tag);
            }
        }
        return out;
    }

    static JsonObject tag(String doctor, String name) {
        for (JsonObject tag : tagsOf(doctor)) {
            if (name.equals(str(tag, "tagName"))) {
                return tag;
            }
        }
        return null;
    }

    static JsonObject newTag(String doctor, String name) {
        JsonObject tag = new JsonObject();
        tag.addProperty("doctorAccountNo", doctor);
        tag.addProperty("tagName", name);
        tag.add("members", new JsonArray());
        addTo("patientTags", tag);
        return tag;
    }

    static List<String> members(JsonObject tag) {
        return Arrays.asList(GSON.fromJson(tag.getAsJsonArray("members"), String[].class));
    }

    /** addDoctorPatientTag (add) / batchDeleteDoctorPatientTag (remove), renaming oldTagName first. */
    static JsonObject tagMembers(Map<String, String> p, boolean add) {
        String doctor = first(p, "doctorAccountNo");
        String name = first(p, "tagName");
        if (name.isEmpty()) {
            return fail("请输入分组名称");
        }
        JsonObject tag = tag(doctor, first(p, "oldTagName"));
        if (tag != null && !name.equals(str(tag, "tagName"))) {
            if (tag(doctor, name) != null) {
                return fail("分组名称已存在");
            }
            tag.addProperty("tagName", name);
        }
        tag = tag(doctor, name);
        if (tag == null && !add) {
            return fail("分组不存在");
        }
        tag = tag == null ? newTag(doctor, name) : tag;
        JsonArray m = tag.getAsJsonArray("members");
        for (String no : first(p, "patientAccountNos").split(",")) {
            m.remove(new JsonPrimitive(no.trim()));
            if (add && patientOf(doctor, no.trim()) != null) {
                m.add(no.trim());
            }
        }
        syncTags();
        return ack();
    }

    /** Sets a patient's "pingyin" (the upper-case initials of its name, as the list sorts and searches by) if missing. */
    static void pinyin(JsonObject patient) {
        if (!str(patient, "pingyin").isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : str(patient, "fullName").toCharArray()) {
            String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
            sb.append(py != null && py.length > 0 ? py[0].charAt(0) : c);
        }
        patient.addProperty("pingyin", sb.toString().toUpperCase());
    }

    /** Each patient's "tags": the names of its doctor's groups it is in, comma separated. */
    static void syncTags() {
        for (JsonObject patient : list("patients")) {
            List<String> names = new ArrayList<>();
            for (JsonObject tag : tagsOf(str(patient, "doctorAccountNo"))) {
                if (members(tag).contains(str(patient, "accountNo"))) {
                    names.add(str(tag, "tagName"));
                }
            }
            patient.addProperty("tags", String.join(",", names));
        }
    }

    static JsonArray ownedBy(String name, String key, String owner) {
        JsonArray out = new JsonArray();
        for (JsonObject o : list(name)) {
            if (owner.equals(str(o, key))) {
                out.add(o.deepCopy());
            }
        }
        return out;
    }

    static JsonObject familyMember(String owner, String id) {
        for (JsonObject o : list("actualPatients")) {
            if (owner.equals(str(o, "patientAccountNo")) && id.equals(str(o, "actualPatientId"))) {
                return o;
            }
        }
        return null;
    }

    /** The province, city or county of patientLocs with this locId, or an empty object. */
    static JsonObject loc(String id) {
        for (JsonObject province : list("patientLocs")) {
            if (id.equals(str(province, "locId"))) {
                return province;
            }
            for (JsonElement c : province.getAsJsonArray("cities")) {
                if (id.equals(str(c.getAsJsonObject(), "locId"))) {
                    return c.getAsJsonObject();
                }
                for (JsonElement county : c.getAsJsonObject().getAsJsonArray("counties")) {
                    if (id.equals(str(county.getAsJsonObject(), "locId"))) {
                        return county.getAsJsonObject();
                    }
                }
            }
        }
        return new JsonObject();
    }

    static void addTo(String name, JsonObject o) {
        if (!store.has(name)) {
            store.add(name, new JsonArray());
        }
        store.getAsJsonArray(name).add(o);
    }
}
