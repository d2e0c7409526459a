/*
 * Turns lists of Drug and Medicine objects into JSON array strings, copies Drug lists into
 * Medicine lists, and rebuilds a Medicine from one JSONObject. The three serializers share one
 * pattern. A null or empty list yields an empty string rather than "[]", and each item becomes one
 * JSONObject. An item whose put throws JSONException is logged and left out while the loop goes
 * on. Null text fields are written as "" and a null unit price as 0, so readers of these strings
 * need no null checks for those keys.
 */
package com.cyvonor.util;

import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	// 将药品列表构成json数据
	public static String getDrugJson(List<Drug> list) {

		if (list != null && list.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = null;
			for (Drug item : list) {
				try {
					jsonObject = new JSONObject();
					jsonObject.put("drugId", item.getDrugId());
					jsonObject.put("qty", item.getQty());
					jsonObject.put("opt", item.getOpt());

					jsonObject.put("drugName", item.getDrugName());
					jsonObject.put("usage", item.getUsage());
					jsonObject.put("dosage", item.getDosage());
					// The keys here are picUrl and manufacturer, while getMedicineJson writes pic
					// and supplier for the same data, so each consumer must read the key set of
					// the method that produced its string.
					jsonObject.put("picUrl",
							(item.getPic() != null ? item.getPic() : ""));
					jsonObject.put("spec",
							(item.getSpec() != null ? item.getSpec() : ""));
					jsonObject.put("unitPrice", (item.getUnitPrice() != null ? item
							.getUnitPrice().doubleValue() : 0));
					jsonObject.put("unit",
							(item.getUnit() != null ? item.getUnit() : ""));
					jsonObject
							.put("manufacturer",
									(item.getSupplier() != null ? item
											.getSupplier() : ""));
					String specialUsage = item.getSpecialUsage() == null ? ""
							: item.getSpecialUsage();
					// Only a positive takeTimes adds a dose phrase; null or 0 leaves specialUsage
					// as its original text or "".
					if (item.getTakeTimes() != null && item.getTakeTimes() > 0) {
						String perTime = "每次";
						// For example, takeTimes 3.0 with no takeUnit gives "每次3.0片(粒)" (takeTimes is a Double).
						String takeUnit = item.getTakeUnit() != null ? item
								.getTakeUnit() : "片(粒)";
						// This one specialUsage value switches the phrase to a daily count:
						// takeTimes 2.0 gives "每天2.0次", which the else branch below appends as
						// "外用药，每天2.0次".
						if (specialUsage.equals("外用药")) {
							perTime = "每天";
							takeUnit = "次";
						}
						String usage = perTime + item.getTakeTimes() + takeUnit;

						// The full-width comma separator is added only when there is earlier text,
						// so an empty specialUsage becomes just the dose phrase.
						if (specialUsage.equals("")) {
							specialUsage += usage;
						} else {
							specialUsage += "，" + usage;
						}
					}
					jsonObject.put("specialUsage", specialUsage);

					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return jsonArray.toString();
		} else {
			return "";
		}

	}
	
	//只传输id  名字   qty
	public static String getDrugSimpleJson(List<Drug> list) {

		// Same empty-list and per-item failure rules as getDrugJson, but only drugId, drugName and
		// qty are written.
		if (list != null && list.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = null;
			for (Drug item : list) {
				try {
					jsonObject = new JSONObject();
					jsonObject.put("drugId", item.getDrugId());

					jsonObject.put("drugName", item.getDrugName());

					jsonObject.put("qty", item.getQty());

					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return jsonArray.toString();
		} else {
			return "";
		}

	}

	// 将处方列表构成json数据
	public static String getMedicineJson(List<Medicine> list) {

		if (list != null && list.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = null;
			for (Medicine item : list) {
				try {
					jsonObject = new JSONObject();
					jsonObject.put("drugId", item.getDrugId());
					jsonObject.put("name", item.getName());

					jsonObject.put("qty", item.getQty());
					jsonObject.put("usage", item.getUsage());
					jsonObject.put("dosage", item.getDosage());
					jsonObject.put("pic", (item.getPic() != null ? item.getPic()
							: ""));
					jsonObject.put("spec", (item.getSpec() != null ? item
							.getSpec() : ""));
					jsonObject.put("unitPrice", (item.getUnitPrice() != null ? item
							.getUnitPrice().doubleValue() : 0));
					jsonObject.put("unit", (item.getUnit() != null ? item
							.getUnit() : ""));
					jsonObject.put("takeUnit", (item.getTakeUnit() != null ? item
							.getTakeUnit() : ""));
					jsonObject.put("supplier", (item.getSupplier() != null ? item
							.getSupplier() : ""));

					jsonArray.put(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return jsonArray.toString();
		} else {
			return "";
		}

	}

	/**
	 * Never returns null: a null or empty input gives an empty list. Each Drug maps to a new
	 * Medicine, and drugId is turned into text because Medicine keeps it as a String, which is
	 * also how genMedicine reads it.
	 */
	public static List<Medicine> getMedicineFromDrug(List<Drug> list) {
		List<Medicine> medicineList = new ArrayList<Medicine>();
		if (list != null && list.size() > 0) {
			for (Drug item : list) {
				Medicine medicine = new Medicine();
				medicine.setName(item.getDrugName());
				medicine.setDrugId(item.getDrugId() + "");
				medicine.setUsage(item.getUsage());
				medicine.setDosage(item.getDosage());
				medicine.setUnit(item.getUnit());
				medicine.setUnitPrice(item.getUnitPrice());
				medicine.setSupplier(item.getSupplier());
				medicine.setPinYin(item.getPinyin());
				medicine.setQty(item.getQty());
				medicine.setPar(item.getPar());
				medicine.setTakeUnit(item.getTakeUnit());
				medicineList.add(medicine);
			}
		}
		return medicineList;

	}

	/**
	 * Both naming schemes are accepted. When name and drugName are both present, drugName wins
	 * because it is set second, and supplier likewise overrides manufacturerName. drugId is the
	 * only required key. If it is missing, or any present numeric key cannot be read as a number,
	 * the JSONException is caught and null is returned, so callers must check for null.
	 */
	public static Medicine genMedicine(JSONObject item) {
		try {
			Medicine medicine = new Medicine();
			if (item.has("name")) {
				medicine.setName(item.getString("name"));
			}
			if (item.has("drugName")) {
				medicine.setName(item.getString("drugName"));
			}

			medicine.setDrugId(item.getString("drugId"));
			if (item.has("spec")) {
				medicine.setSpec(item.getString("spec"));
			}
			if (item.has("unit")) {
				medicine.setUnit(item.getString("unit"));
			}
			if (item.has("manufacturerName")) {
				medicine.setSupplier(item.getString("manufacturerName"));
			}
			if (item.has("supplier")) {
				medicine.setSupplier(item.getString("supplier"));
			}
			if (item.has("unitPrice")) {
				medicine.setUnitPrice(item.getDouble("unitPrice"));
			}
			if (item.has("pic")) {

				medicine.setPic(item.getString("pic"));
			}
			if (item.has("par")) {
				medicine.setPar(item.getInt("par"));
			}
			if (item.has("stockQty")) {

				medicine.setStockQty(item.getInt("stockQty"));
			}
			if (item.has("qty")) {

				medicine.setQty(item.getInt("qty"));
			}
			if (item.has("takeUnit")) {
				medicine.setTakeUnit(item.getString("takeUnit"));
			}
			if (item.has("commissionStar")) {
				// The commissionStar key is stored as the Medicine's star value.
				medicine.setStar(item.getInt("commissionStar"));
			}

			return medicine;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;

	}
}
