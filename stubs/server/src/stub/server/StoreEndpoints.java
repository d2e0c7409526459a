package stub.server;

import static stub.server.StubServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's endpoints for the doctor's store and orders. Data (all keys start with "store"):
 * storeCatalogs and storeDrugs (the catalogue, with list prices and stock), storeDoctorDrugs /
 * storeCommonDrugs (doctor -> drugIds), storeDrugPrices (doctor -> drugId -> own price),
 * storePriceRule, storeDelivery, storePartnerDrugs, storeSellers, storeServicePages
 * (doctor -> tips, pageUrl), storeServiceOrders, storeOrders, storeCoupons, storeQuestions.
 *
 * <p>Some endpoints are shared with other areas (prescribing, prescriptions, doctors): those go
 * through {@link #chain}, so an earlier area's endpoint of the same name still answers what is not
 * about this data.
 */
final class StoreEndpoints {

    private StoreEndpoints() {
    }

    static int seq;

    static void register() {
        // DrugStoreActivity / DoctorStoreActivity (doctorAccountNo); prescribing asks without one.
        JsonObject catalogs = with("catalogs", store.getAsJsonArray("storeCatalogs"));
        chain("getCYCatalogs", p -> first(p, "doctorAccountNo").isEmpty() ? null : catalogs.deepCopy(), catalogs);

        // drugName (part of the name) or catalogId (a catalog and its sub catalogs, whose ids it
        // begins); filterStock=1 leaves out drugs without stock. Rows have the doctor's price and flags.
        chain("getCYDrugs", p -> {
            String doctor = first(p, "doctorAccountNo"), name = first(p, "drugName"), catalog = first(p, "catalogId");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject d : list("storeDrugs")) {
                String c = str(d, "catalogId");
                if ((name.isEmpty() ? !catalog.isEmpty() && c.startsWith(catalog)
                        : str(d, "name").toUpperCase().contains(name))
                        && !(first(p, "filterStock").equals("1") && d.get("stockQty").getAsInt() <= 0)) {
                    found.add(row(doctor, d));
                }
            }
            return found.isEmpty() ? null : page(found, p, "drugs");
        }, page(Collections.emptyList(), Collections.emptyMap(), "drugs"));

        // DrugStoreActivity, DoctorStoreActivity: the doctor's store drugs (doctorAccountNo);
        // DoctorStoreSelectActivity also sends dataJson [{drugId, qty}] (a store recommendation
        // sent in chat): then those drugs with their qty.
        ENDPOINTS.put("getDoctorStoreDrugsV2", p -> {
            List<JsonObject> picked = storeItems(p);
            JsonArray drugs = picked == null ? rows(first(p, "doctorAccountNo"), "storeDoctorDrugs") : new JsonArray();
            if (picked != null) {
                picked.forEach(drugs::add);
            }
            return with("drugs", drugs);
        });
        ENDPOINTS.put("saveDoctorStoreDrugs", p -> addDrug(p, "storeDoctorDrugs"));
        ENDPOINTS.put("delDoctorStoreDrugs", p -> delDrug(p, "storeDoctorDrugs"));
        ENDPOINTS.put("getDoctorCommonDrugs", p -> with("drugs", rows(first(p, "fromAccountNo"), "storeCommonDrugs")));
        ENDPOINTS.put("addDoctorCommonDrug", p -> addDrug(p, "storeCommonDrugs"));
        ENDPOINTS.put("delDoctorCommonDrug", p -> delDrug(p, "storeCommonDrugs"));

        // DoctorDrugCustomPriceActivity: the doctor's price and its range (list price times the
        // rule's rates); tips is a JSON text. Saving checks the range; a blank price goes back to
        // the list price.
        ENDPOINTS.put("getDoctorDrugPriceInfo", p -> {
            JsonObject d = find("storeDrugs", "drugId", first(p, "drugId"));
            if (d == null || str(d, "availCustomPrice").equals("0")) {
                return fail(d == null ? "药品不存在" : "该药品不能自定义价格");
            }
            JsonObject rule = store.getAsJsonObject("storePriceRule"), r = ack();
            r.addProperty("drugName", str(d, "name"));
            r.addProperty("spec", str(d, "spec"));
            r.addProperty("unit", str(d, "unit"));
            r.addProperty("unitPrice", price(first(p, "fromAccountNo"), d));
            for (String k : new String[] {"min", "max"}) {
                double rate = rule.get(k + "Rate").getAsDouble();
                r.addProperty(k + "Price", round(d.get("unitPrice").getAsDouble() * rate));
                r.addProperty(k + "Rate", Math.round(rate * 100) + "%");
            }
            r.addProperty("tips", rule.get("tips").toString());
            return r;
        });
        ENDPOINTS.put("saveDoctorDrugPrice", p -> {
            JsonObject d = find("storeDrugs", "drugId", first(p, "drugId"));
            if (d == null) {
                return fail("药品不存在");
            }
            JsonObject prices = obj(obj(store, "storeDrugPrices"), first(p, "fromAccountNo"));
            if (first(p, "unitPrice").isEmpty()) {
                prices.remove(str(d, "drugId"));
            } else {
                JsonObject rule = store.getAsJsonObject("storePriceRule");
                double list = d.get("unitPrice").getAsDouble(), min = round(list * rule.get("minRate").getAsDouble()),
                        max = round(list * rule.get("maxRate").getAsDouble());
                double price = first(p, "unitPrice").matches("\\d{1,6}(\\.\\d{1,2})?") ? Double.parseDouble(first(p, "unitPrice")) : -1;
                if (price < min || price > max) {
                    return fail("药品价格须在" + min + "元至" + max + "元之间");
                }
                prices.addProperty(str(d, "drugId"), price);
            }
            return ackWith("errorMsg", "药品价格已保存");
        });

        // DrugInstructionActivity: the drug's leaflet; price is the doctor's own price when set.
        ENDPOINTS.put("getDrugInstruction", p -> {
            JsonObject d = find("storeDrugs", "drugId", first(p, "drugId"));
            if (d == null) {
                return fail("药品不存在");
            }
            JsonObject i = new JsonObject();
            for (String k : new String[] {"name", "spec", "unit", "stockQty", "functions", "description", "sharePic",
                    "picList", "basicItems", "detailItems"}) {
                if (d.has(k)) {
                    i.add(k, d.get(k).deepCopy());
                }
            }
            i.addProperty("price", String.valueOf(price(first(p, "fromAccountNo"), d)));
            return with("drugInstruction", i);
        });
        // The path of the drug's mini program code for this doctor (no picture is drawn here).
        ENDPOINTS.put("getProductMiniCodeForDoctor", p -> {
            if (find("storeDrugs", "drugId", first(p, "drugId")) == null) {
                return fail("药品不存在");
            }
            return ackWith("result", "/minicode/" + first(p, "drugId") + "_" + first(p, "fromAccountNo") + ".png");
        });

        // DoctorStoreOrderConfirmActivity: prices of dataJson [{drugId, qty}] from the store
        // (the doctor's own prices), times qty, plus the delivery rule.
        chain("calPrescription", p -> {
            List<JsonObject> items = storeItems(p);
            if (items == null) {
                return null;
            }
            return withAll(ack(), bill(p, items, 1));
        }, fail("药品不存在"));

        // The store order (DoctorStoreOrderConfirmActivity: addByPatient=1, needs stock and an
        // address) or a ZL treatment prescription (ZLDrugListActivity: drugType ZL, needs a
        // patient); both become unpaid orders in storeOrders.
        chain("addPrescriptionV2", p -> {
            boolean zl = first(p, "drugType").equals("ZL");
            List<JsonObject> items = zl ? zlItems(p) : storeItems(p);
            if (items == null) {
                return null;
            }
            JsonObject order = new JsonObject();
            if (zl) {
                if (first(p, "patientAccountNo").isEmpty()) {
                    return fail("请选择患者");
                }
                double sum = 0;
                for (JsonObject i : items) {
                    sum += i.get("unitPrice").getAsDouble() * i.get("qty").getAsInt();
                }
                order.addProperty("price", round(sum));
                order.addProperty("name", "治疗处方");
            } else {
                if (first(p, "addressId").isEmpty()) {
                    return fail("请选择邮寄地址");
                }
                for (JsonObject i : items) {
                    if (i.get("qty").getAsInt() > i.get("stockQty").getAsInt()) {
                        return fail(str(i, "name") + "库存不足");
                    }
                }
                JsonObject bill = bill(p, items, first(p, "deliveryLevel").matches("\\d+") ? Integer.parseInt(first(p, "deliveryLevel")) : 1);
                order.addProperty("price", round(bill.get("totalPrice").getAsDouble() + bill.get("deliveryFee").getAsDouble()));
                order.addProperty("name", "好医优选订单");
                order.addProperty("addressId", first(p, "addressId"));
            }
            order.addProperty("orderNo", no("SO"));
            order.addProperty("prescriptionId", no(""));
            for (String k : new String[] {"doctorAccountNo", "patientAccountNo", "drugType", "memo"}) {
                order.addProperty(k, first(p, k));
            }
            JsonArray drugs = new JsonArray();
            items.forEach(drugs::add);
            order.add("drugs", drugs);
            return newOrder("storeOrders", order);
        }, fail("药品不存在"));

        // The pay screens: price, needPayPrice, name, paymentNo of an order of this area.
        chain("getPaymentDetail", p -> {
            JsonObject o = order(first(p, "orderNo"));
            if (o == null) {
                return null;
            }
            JsonObject r = ack();
            for (String k : new String[] {"orderNo", "price", "needPayPrice", "name", "paymentNo", "orderStatus"}) {
                r.add(k, o.get(k));
            }
            r.addProperty("usedAccountBalance", 0);
            return r;
        }, fail("订单不存在"));
        // Payments never complete here: the order stays unpaid and the reply carries what the
        // WeChat SDK or Alipay PayTask would be handed.
        chain("pay", p -> {
            JsonObject o = order(first(p, "orderNo"));
            String way = first(p, "payWay");
            if (o == null) {
                return null;
            }
            if (!str(o, "orderStatus").equals("prepay")) {
                return fail("订单当前状态不能支付");
            }
            if (!way.equals("weixin") && !way.equals("alipay")) {
                return fail("请选择支付方式");
            }
            o.addProperty("payWay", way);
            JsonObject r = ack();
            r.addProperty("payStatus", "unpaid");
            if (way.equals("weixin")) {
                r.addProperty("prepayId", "wx" + token().substring(0, 28));
                r.addProperty("appId", "wx_stub_app");
                r.addProperty("partnerId", "1900000109");
                r.addProperty("nonceStr", token().substring(0, 32));
                r.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
                r.addProperty("packageValue", "Sign=WXPay");
                r.addProperty("sign", token().substring(0, 32).toUpperCase());
            } else {
                r.addProperty("payInfo", "out_trade_no=" + str(o, "paymentNo") + "&total_amount=" + str(o, "needPayPrice")
                        + "&subject=" + str(o, "name"));
            }
            return r;
        }, fail("订单不存在"));

        // MedicalServiceItemsActivity: the services a doctor offers (set in MedicalServiceSetingActivity),
        // with tips and an intro page.
        ENDPOINTS.put("getDoctorMedicalServiceItemsForPatient", p -> {
            JsonObject s = obj(store, "storeServicePages").getAsJsonObject(first(p, "doctorAccountNo")), r = ack();
            r.add("drugs", ProfileEndpoints.servicesOf(first(p, "doctorAccountNo")));
            if (s != null) {
                r.add("tips", s.get("tips").deepCopy());
                r.add("pageUrl", s.get("pageUrl"));
            }
            return r;
        });
        ENDPOINTS.put("addMedicalServiceOrder", p -> {
            JsonObject item = null;
            for (JsonElement e : ProfileEndpoints.servicesOf(first(p, "doctorAccountNo"))) {
                item = str(e.getAsJsonObject(), "drugId").equals(first(p, "drugId")) ? e.getAsJsonObject() : item;
            }
            if (item == null) {
                return fail("服务项目不存在");
            }
            JsonObject o = new JsonObject();
            o.addProperty("orderNo", no("MS"));
            o.add("drugId", item.get("drugId"));
            o.addProperty("doctorAccountNo", first(p, "doctorAccountNo"));
            o.addProperty("accountNo", first(p, "fromAccountNo"));
            o.add("name", item.get("name"));
            o.add("unitPrice", item.get("unitPrice"));
            o.add("price", item.get("unitPrice"));
            o.addProperty("content", first(p, "orderMemo"));
            o.addProperty("medicalServiceStatus", 0);
            return newOrder("storeServiceOrders", o);
        });
        ENDPOINTS.put("getMedicalServiceOrderDetail", p -> {
            JsonObject o = serviceOrder(p);
            if (o == null) {
                return fail("订单不存在");
            }
            JsonObject r = withAll(ack(), o), buyer = find("patients", "accountNo", str(o, "accountNo"));
            buyer = buyer != null ? buyer : find("doctors", "accountNo", str(o, "accountNo"));
            if (buyer != null) {
                r.addProperty("fullName", buyer.has("fullName") ? str(buyer, "fullName") : str(buyer, "name"));
                for (String k : new String[] {"mobile", "sex", "age"}) {
                    if (buyer.has(k)) {
                        r.add(k, buyer.get(k));
                    }
                }
            } else {
                r.addProperty("fullName", str(o, "accountNo"));
            }
            int status = o.get("medicalServiceStatus").getAsInt();
            String os = str(o, "orderStatus");
            r.addProperty("orderStatusName", os.equals("prepay") ? "待支付" : os.equals("cancel") ? "已取消"
                    : os.equals("consume") ? "已完成" : status == 0 ? "待医生确认" : status == 10 ? "待服务" : "服务已完成，待确认");
            return r;
        });
        ENDPOINTS.put("patientCancelMedicalService", p -> {
            JsonObject o = serviceOrder(p);
            if (o == null || !(str(o, "orderStatus").equals("prepay")
                    || str(o, "orderStatus").equals("paid") && o.get("medicalServiceStatus").getAsInt() == 0)) {
                return fail(o == null ? "订单不存在" : "订单当前状态不能取消");
            }
            o.addProperty("orderStatus", "cancel");
            return ackWith("errorMsg", "医疗服务订单已取消");
        });
        ENDPOINTS.put("patientComplteMedicalService", p -> {
            JsonObject o = serviceOrder(p);
            if (o == null || !str(o, "orderStatus").equals("paid") || o.get("medicalServiceStatus").getAsInt() != 1) {
                return fail(o == null ? "订单不存在" : "服务尚未完成");
            }
            o.addProperty("orderStatus", "consume");
            return ackWith("errorMsg", "已确认服务完成");
        });

        // PartnerDrugListActivity / NewPartnerDrugActivity: drugs a doctor asks the store to carry
        // (reviewed by the store: status 0 待审核); JoinPartnerActivity: the doctor's application.
        ENDPOINTS.put("getDoctorPartnerDrugs", p -> {
            JsonArray drugs = new JsonArray();
            where("storePartnerDrugs", "doctorAccountNo", first(p, "fromAccountNo")).forEach(o -> drugs.add(o.deepCopy()));
            return with("partnerDrugs", drugs);
        });
        ENDPOINTS.put("delDoctorPartnerDrug", p -> remove("storePartnerDrugs", "partnerDrugId", p, "药品不存在"));
        ENDPOINTS.put("addDoctorPartnerDrug", p -> {
            if (first(p, "drugName").isEmpty()) {
                return fail("请输入药品名称");
            }
            JsonObject d = params(p);
            d.remove("fromAccountType");
            d.remove("fromAccountNo");
            d.addProperty("partnerDrugId", "sp" + (++seq + 100));
            d.addProperty("doctorAccountNo", first(p, "fromAccountNo"));
            d.addProperty("unit", "");
            d.addProperty("status", 0);
            d.addProperty("statusName", "待审核");
            d.addProperty("reason", "");
            store.getAsJsonArray("storePartnerDrugs").add(d);
            return ack();
        });
        ENDPOINTS.put("addDoctorToSeller", p -> {
            JsonArray sellers = store.getAsJsonArray("storeSellers");
            if (sellers.contains(new JsonPrimitive(first(p, "fromAccountNo")))) {
                return fail("您已提交过申请");
            }
            sellers.add(first(p, "fromAccountNo"));
            return ackWith("message", "申请已提交，请等待审核");
        });

        // ZLDrugListActivity / NewZLDrugActivity: the doctor's treatment items, the records' doctorZLDrugs
        // (RecordsEndpoints lists them).
        ENDPOINTS.put("delDoctorZLDrugs", p -> remove("doctorZLDrugs", "drugId", p, "治疗项目不存在"));
        ENDPOINTS.put("addDoctorZLDrugs", p -> {
            if (first(p, "drugName").isEmpty() || !first(p, "price").matches("\\d{1,6}(\\.\\d{1,2})?")) {
                return fail(first(p, "drugName").isEmpty() ? "请输入项目名称" : "请输入正确的价格");
            }
            JsonObject d = new JsonObject();
            d.addProperty("drugId", "sz" + (++seq + 100));
            d.addProperty("doctorAccountNo", first(p, "fromAccountNo"));
            d.addProperty("name", first(p, "drugName"));
            d.addProperty("spec", first(p, "spec"));
            d.addProperty("unit", first(p, "unit"));
            d.addProperty("unitPrice", Double.parseDouble(first(p, "price")));
            store.getAsJsonArray("doctorZLDrugs").add(d);
            return ack();
        });

        // CouponListActivity: one page of the account's coupons in a status (avail, used, expired).
        ENDPOINTS.put("getMyCoupons", p -> page(where("storeCoupons", "accountNo", first(p, "fromAccountNo"),
                "couponStatus", first(p, "couponStatus")), p, "coupons"));
        // PayAdviceActivity: one page of the paid questions to a doctor in a status (waiting, replied).
        ENDPOINTS.put("getPageQuestions", p -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject q : where("storeQuestions", "doctorAccountNo", first(p, "doctorAccountNo"), "status", first(p, "status"))) {
                found.add(ChatEndpoints.bean(q));
            }
            return page(found, p, "questions");
        });
    }

    static JsonObject ackWith(String key, String value) {
        return with(key, new JsonPrimitive(value));
    }

    /** The objects of the store's array key whose fields equal the given values (field, value, field, value ...). */
    static List<JsonObject> where(String key, String... fieldValues) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(key)) {
            boolean match = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                match &= str(o, fieldValues[i]).equals(fieldValues[i + 1]);
            }
            if (match) {
                out.add(o);
            }
        }
        return out;
    }

    /** Removes the fromAccountNo doctor's item named by p's id, or fails with missing. */
    static JsonObject remove(String key, String id, Map<String, String> p, String missing) {
        List<JsonObject> found = where(key, id, first(p, id), "doctorAccountNo", first(p, "fromAccountNo"));
        if (found.isEmpty()) {
            return fail(missing);
        }
        store.getAsJsonArray(key).remove(found.get(0));
        return ack();
    }

    /** The doctor's own price of a drug, else its list price. */
    static double price(String doctor, JsonObject drug) {
        JsonObject own = obj(obj(store, "storeDrugPrices"), doctor);
        String id = str(drug, "drugId");
        return (own.has(id) ? own.get(id) : drug.get("unitPrice")).getAsDouble();
    }

    /** A drug as the lists show it to a doctor: own price, common and inDoctorStore flags. */
    static JsonObject row(String doctor, JsonObject drug) {
        JsonObject r = drug.deepCopy();
        r.addProperty("unitPrice", price(doctor, drug));
        r.addProperty("common", ids("storeCommonDrugs", doctor).contains(drug.get("drugId")) ? 1 : 0);
        r.addProperty("inDoctorStore", ids("storeDoctorDrugs", doctor).contains(drug.get("drugId")) ? 1 : 0);
        return r;
    }

    /** The doctor's drugIds under key (storeDoctorDrugs, storeCommonDrugs), live. */
    static JsonArray ids(String key, String doctor) {
        JsonObject all = obj(store, key);
        if (!all.has(doctor)) {
            all.add(doctor, new JsonArray());
        }
        return all.getAsJsonArray(doctor);
    }

    static JsonArray rows(String doctor, String key) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids(key, doctor)) {
            out.add(row(doctor, find("storeDrugs", "drugId", id.getAsString())));
        }
        return out;
    }

    static JsonObject addDrug(Map<String, String> p, String key) {
        if (find("storeDrugs", "drugId", first(p, "drugId")) == null) {
            return fail("药品不存在");
        }
        JsonArray ids = ids(key, first(p, "fromAccountNo"));
        if (!ids.contains(new JsonPrimitive(first(p, "drugId")))) {
            ids.add(first(p, "drugId"));
        }
        return ack();
    }

    static JsonObject delDrug(Map<String, String> p, String key) {
        ids(key, first(p, "fromAccountNo")).remove(new JsonPrimitive(first(p, "drugId")));
        return ack();
    }

    /** dataJson [{drugId, qty}] as store drugs with qty and the doctor's price, or null unless all are store drugs. */
    static List<JsonObject> storeItems(Map<String, String> p) {
        return items(p, "storeDrugs", first(p, "doctorAccountNo"));
    }

    static List<JsonObject> zlItems(Map<String, String> p) {
        return items(p, "doctorZLDrugs", null);
    }

    static List<JsonObject> items(Map<String, String> p, String key, String doctor) {
        if (!first(p, "dataJson").startsWith("[")) {
            return null;
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(first(p, "dataJson")).getAsJsonArray()) {
            JsonObject d = find(key, "drugId", str(e.getAsJsonObject(), "drugId"));
            if (d == null) {
                return null;
            }
            JsonObject i = doctor == null ? d.deepCopy() : row(doctor, d);
            String qty = str(e.getAsJsonObject(), "qty");
            i.addProperty("qty", qty.matches("\\d{1,4}") ? Integer.parseInt(qty) : 1);
            out.add(i);
        }
        return out.isEmpty() ? null : out;
    }

    /** Prices of the items times the prescription's qty, and delivery at the given level (free on level 1 from freeLimit). */
    static JsonObject bill(Map<String, String> p, List<JsonObject> items, int level) {
        int times = first(p, "qty").matches("\\d{1,3}") ? Math.max(1, Integer.parseInt(first(p, "qty"))) : 1;
        double sum = 0, list = 0;
        for (JsonObject i : items) {
            int qty = i.get("qty").getAsInt() * times;
            sum += qty * i.get("unitPrice").getAsDouble();
            list += qty * find("storeDrugs", "drugId", str(i, "drugId")).get("unitPrice").getAsDouble();
        }
        JsonObject rule = store.getAsJsonObject("storeDelivery"), r = new JsonObject();
        double limit = rule.get("freeLimit").getAsDouble();
        JsonArray options = new JsonArray();
        for (JsonElement e : rule.getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject(), opt = new JsonObject();
            double fee = o.get("fee").getAsDouble();
            opt.add("name", o.get("name"));
            opt.add("deliveryLevel", o.get("deliveryLevel"));
            opt.addProperty("originalDeliveryFee", fee);
            opt.addProperty("deliveryFee", o.get("deliveryLevel").getAsInt() == 1 && sum >= limit ? 0 : fee);
            options.add(opt);
            if (o.get("deliveryLevel").getAsInt() == level || r.size() == 0) {
                r.add("deliveryFee", opt.get("deliveryFee"));
                r.add("originalDeliveryFee", opt.get("originalDeliveryFee"));
            }
        }
        r.addProperty("drugPrice", round(sum));
        r.addProperty("totalPrice", round(sum));
        r.addProperty("originalTotalPrice", round(list) == round(sum) ? 0 : round(list));
        r.addProperty("processingCharges", 0);
        r.add("deliveryTip", rule.get("tip"));
        r.addProperty("deliveryLimit", limit);
        r.add("estimatedServiceTime", rule.get("serviceTime"));
        r.add("deliveryOptions", options);
        return r;
    }

    /** Stores a new unpaid order (needPayPrice = price, its paymentNo) and answers its payment keys. */
    static JsonObject newOrder(String key, JsonObject o) {
        o.addProperty("orderStatus", "prepay");
        o.add("needPayPrice", o.get("price"));
        o.addProperty("paymentNo", no("PAY"));
        o.addProperty("createdOn", format(new Date()));
        store.getAsJsonArray(key).add(o);
        JsonObject r = ack();
        for (String k : new String[] {"orderNo", "prescriptionId", "price", "needPayPrice", "name", "paymentNo"}) {
            if (o.has(k)) {
                r.add(k, o.get(k));
            }
        }
        return r;
    }

    static JsonObject order(String orderNo) {
        JsonObject o = find("storeOrders", "orderNo", orderNo);
        return o != null ? o : find("storeServiceOrders", "orderNo", orderNo);
    }

    /** The service order p's orderNo names, if fromAccountNo bought it or offers it. */
    static JsonObject serviceOrder(Map<String, String> p) {
        JsonObject o = find("storeServiceOrders", "orderNo", first(p, "orderNo"));
        String who = first(p, "fromAccountNo");
        return o != null && (str(o, "accountNo").equals(who) || str(o, "doctorAccountNo").equals(who)) ? o : null;
    }

    static String no(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", ++seq % 1000);
    }

    static double round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
