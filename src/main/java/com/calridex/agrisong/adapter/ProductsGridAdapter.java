/*
 * Binds HomeResult products into grid cells that show image, name and price. A product on discount
 * gets a grey struck-through original price, a discount label, the discounted price and a
 * CountDownUtil. That timer ticks every second into the cell's time-left view, counting down to
 * discount_ended_at. Each cell's ViewHolder remembers the product and timer it was last bound to.
 * getView cancels and unlists that timer before rebinding, and skips rebinding position 0 when it
 * holds the same product. The public countDownUtil list gathers the started timers for the owning
 * screen to stop.
 */
package com.calridex.agrisong.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calridex.agrisong.R;
import com.calridex.agrisong.bean.HomeResult;
import com.calridex.agrisong.utils.CountDownUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProductsGridAdapter extends BaseAdapter {
    private ArrayList<HomeResult.Product> mList;
    private Activity mContext;
    private DecimalFormat mDecimalFormat;
    /**
     * getCountdown uses this both to format the current time and to parse end times.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Once position 0 has been bound, later binds of position 0 to a view that already shows it
     * are skipped. Its content and countdown stay as they were first set.
     */
    private boolean hasBeenZero = false;//标记变量
    /**
     * Every discounted bind adds a timer; a rebound row's earlier timer is cancelled and removed
     * here. The owner must stop the timers still listed.
     */
    public ArrayList<CountDownUtil> countDownUtil;


    public ProductsGridAdapter(Activity activity, ArrayList<HomeResult.Product> list) {
        mContext = activity;
        mList = list;
        // One decimal place, e.g. 85 / 10.0 is formatted as "8.5".
        mDecimalFormat = new DecimalFormat("0.0");

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        countDownUtil = new ArrayList<>();
    }

    public ArrayList<CountDownUtil> getCountDownUtil() {
        return countDownUtil;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeResult.Product product = mList.get(position);
        View view = null;
        ViewHolder holder = null;
        // A null product gets a toast and a bare placeholder View instead of an inflated row.
        if (product == null) {
            Toast.makeText(mContext, "获取内容失败", Toast.LENGTH_SHORT).show();
            view = new View(mContext);
            return view;
        }
        if (convertView == null) {
            view = View.inflate(mContext, R.layout.items_products, null);
            holder = new ViewHolder();
            holder.iv_products_icon = (ImageView) view.findViewById(R.id.iv_products_icon);
            holder.tv_products_name = (TextView) view.findViewById(R.id.tv_products_name);
            holder.tv_products_origprice = (TextView) view.findViewById(R.id.tv_products_origprice);
            holder.tv_products_discprice = (TextView) view.findViewById(R.id.tv_products_discprice);
            holder.tv_products_discount = (TextView) view.findViewById(R.id.tv_products_discount);
            holder.ll_product_timecountdown = (LinearLayout) view.findViewById(R.id.ll_product_timecountdown);
            holder.tv_product_timeleft = (TextView) view.findViewById(R.id.tv_product_timeleft);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // This is a reference comparison, so a different Product object at position 0, for example
        // after new data arrives, is bound normally.
        if (hasBeenZero && position == 0 && holder.product == product) {
            //第0项只绑定一次

        } else {
            // A recycled row's countdown belongs to its earlier item, so it stops here.
            if (holder.itemDown != null) {
                holder.itemDown.cancel();
                countDownUtil.remove(holder.itemDown);
            }
            if (product.is_on_discount) {
                // The duration is the milliseconds from now to the end time, as computed by
                // getCountdown, and is 0 when that time is missing or unparsable. The 1000 sets a
                // one-second tick, and the end string is passed along too.
                final CountDownUtil itemDown = new CountDownUtil(getCountdown(product.discount_ended_at),
                        1000, holder.tv_product_timeleft, product.discount_ended_at);
                itemDown.start();
                //保存倒计时，供外部统一管理
                countDownUtil.add(itemDown);
                holder.itemDown = itemDown;

                Log.e("TestCount", "getView " + countDownUtil.size() + " | " + position);

                holder.ll_product_timecountdown.setVisibility(View.VISIBLE);
                SpannableString mstr = new SpannableString("\uFFE5" + product.price + " |");
                mstr.setSpan(new ForegroundColorSpan(Color.parseColor("#808080")), 0, mstr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mstr.setSpan(new StrikethroughSpan(), 0, mstr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tv_products_origprice.setText(mstr);
                holder.tv_products_discount.setText(mDecimalFormat.format(product.discount / 10.0) + "折");
                // The discount is out of 100: price 20 with discount 85 gives 20 * 0.85 = 17.0,
                // shown as ¥17.0.
                holder.tv_products_discprice.setText("\uFFE5" + mDecimalFormat.format(product.price * (product.discount / 100.00)));
            } else {
                // Clears the discount texts and hides the countdown so a recycled discounted row
                // shows none of its old values.
                holder.tv_products_origprice.setText("");
                holder.tv_products_discount.setText("");
                holder.ll_product_timecountdown.setVisibility(View.INVISIBLE);
                holder.tv_products_discprice.setText("\uFFE5" + product.price);
            }
            holder.tv_products_name.setText(product.name);
            holder.product = product;
            // The thumbnail is loaded into the icon through the ImageLoader singleton.
            ImageLoader.getInstance().displayImage(product.thumbnail, holder.iv_products_icon);
            // The flag is set only here, after a full bind, so the skip applies from the second
            // bind of position 0 onward.
            if (position == 0) {
                hasBeenZero = true;
            }
        }

        return view;

    }


    class ViewHolder {
        ImageView iv_products_icon;
        TextView tv_products_name;
        TextView tv_products_origprice;
        TextView tv_products_discprice;
        TextView tv_products_discount;
        LinearLayout ll_product_timecountdown;
        TextView tv_product_timeleft;
        HomeResult.Product product;
        CountDownUtil itemDown;
    }

    /**
     * Returns the milliseconds from now until discount_ended_at, parsed with the shared pattern in
     * the default time zone. Now is formatted and reparsed with the same pattern, so both ends
     * drop their milliseconds, and an end 90 seconds away gives exactly 90000. A past end gives a
     * negative value, and null or an unparsable string gives 0.
     */
    private long getCountdown(String discount_ended_at) {

        long diff = 0;
        if (discount_ended_at != null) {
            try {
                String nowText = mDateFormat.format(new Date(System.currentTimeMillis()));

                Date dateEnd = mDateFormat.parse(discount_ended_at);
                Date dateNow = mDateFormat.parse(nowText);

                diff = dateEnd.getTime() - dateNow.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
        return diff;


    }


}
