/*
 * Package-private holder for one rating row's widgets: a picture, five star images, and text
 * fields for nickname, date, rate, comment and order status.
 */
package com.cyvonor.supplier.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    ImageView picIV;
    ImageView startIV1;
    ImageView startIV2;
    ImageView startIV3;
    ImageView startIV4;
    ImageView startIV5;
    TextView nicknameTV;
    TextView dateTV;
    TextView rateTV;
    TextView commentTV;
    TextView orderStatusTV;

}
