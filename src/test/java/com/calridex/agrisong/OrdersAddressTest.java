/*
 * Robolectric tests for the delivery-address screens: listing and deleting addresses on the manage
 * screen, adding or editing on the change screen (including the region wheel picker and the
 * set-default dialog), and handing a chosen address back to order confirmation. `setUp` signs in
 * and stores the token used by `add` and `addresses`, then creates two addresses with only the
 * first as default. The screens are driven directly, and activity results are forwarded by hand
 * with receiveResult.
 */
package com.calridex.agrisong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calridex.agrisong.adapter.AddrListAdapter;
import com.calridex.agrisong.bean.AddressResult;
import com.calridex.agrisong.view.WheelView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrdersAddressTest extends AppTestBase {
    /**
     * Set by `setUp` or by a direct signIn; `add` and `addresses` send it, so one of those must
     * run first.
     */
    String token;

    /**
     * Creates two addresses: the first is the default, the second is not.
     */
    void setUp(String mobile) throws Exception {
        token = signIn(mobile);
        add("张三", 1);
        add("李四", 0);
    }

    void add(String name, int isDefault) throws Exception {
        // Parameters are concatenated without URL encoding. The detailed address is built from the
        // name, so each address's full text can be derived, e.g. name followed by "路1号".
        http("POST", "addresses", "receiver_name=" + name + "&mobile=13800000000&province=北京&city=北京市&region=东城区&detailed_address=" + name + "路1号&is_default=" + isDefault, token);
    }

    JsonArray addresses() throws Exception {
        return new JsonParser().parse(http("GET", "addresses", null, token)).getAsJsonArray();
    }

    /**
     * Returns the list only once an adapter is attached and holds exactly `rows` items, otherwise
     * null, so it works as a waitFor condition.
     */
    static ListView list(Activity a, int id, int rows) {
        ListView lv = a.findViewById(id);
        return lv.getAdapter() != null && lv.getAdapter().getCount() == rows ? lv : null;
    }

    /**
     * Reaches the manage screen through the choose screen's manage link, after waiting for both
     * addresses to load.
     */
    ManageAddressActivity openManage() throws Exception {
        ChooseAddressActivity c = Robolectric.buildActivity(ChooseAddressActivity.class).setup().get();
        waitFor(() -> list(c, R.id.lv_chooseaddress_addrlist, 2) != null);
        c.findViewById(R.id.tv_choooseaddress_manage).performClick();
        return open(ManageAddressActivity.class, shadowOf(c).getNextStartedActivity());
    }

    @Test
    public void manageListsOpensEditOrAddAndDeletesBySwipeMenu() throws Exception {
        setUp("13910000007");
        ManageAddressActivity m = openManage();
        ListView lv = list(m, R.id.lv_manageaddr_list, 2);
        shadowOf(lv).populateItems();
        // Expected order: the non-default address first, then the default one with its marker
        // prefix.
        assertEquals("李四", text(lv.getChildAt(0), R.id.tv_manageaddr_receiver));
        assertEquals("[默认]张三", text(lv.getChildAt(1), R.id.tv_manageaddr_receiver));
        // An item click opens the edit screen with "addnew" false and the row's AddressResult; the
        // add icon sends "addnew" true.
        shadowOf(lv).performItemClick(0);
        Intent edit = shadowOf(m).getNextStartedActivity();
        assertFalse(edit.getBooleanExtra("addnew", true));
        assertEquals("李四", ((AddressResult) edit.getSerializableExtra("addrresult")).receiver_name);
        m.findViewById(R.id.iv_manageaddr_addnew).performClick();
        assertTrue(shadowOf(m).getNextStartedActivity().getBooleanExtra("addnew", false));
        // Long-press opens a popup whose first child is the delete action; clickOk confirms the
        // dialog. The list then shrinks to one row and the server keeps only the default address.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        clickOk();
        waitFor(() -> list(m, R.id.lv_manageaddr_list, 1) != null);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("张三", addresses().get(0).getAsJsonObject().get("receiver_name").getAsString());
    }

    @Test
    public void addWithRegionPickerAfterDecliningAndEditSaves() throws Exception {
        token = signIn("13910000008");
        add("张三", 1);
        ManageAddressActivity m = Robolectric.buildActivity(ManageAddressActivity.class).setup().get();
        m.findViewById(R.id.iv_manageaddr_addnew).performClick();
        Intent addIntent = shadowOf(m).getNextStartedActivity();
        ChangeAddressActivity c = Robolectric.buildActivity(ChangeAddressActivity.class, addIntent).setup().get();
        ((EditText) c.findViewById(R.id.et_changeaddr_receiver)).setText("王五");
        ((EditText) c.findViewById(R.id.et_changeaddr_mobile)).setText("1381234567");
        ((EditText) c.findViewById(R.id.et_changeaddr_fulladdr)).setText("人民路8号");
        c.findViewById(R.id.tv_changeaddr_save).performClick();
        // A 10-digit mobile is rejected with a toast, so nothing is saved.
        assertEquals("手机号码无效", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.et_changeaddr_mobile)).setText("13812345678");
        c.findViewById(R.id.ll_changeaddr_location).performClick();
        // The popup's child 0 is the confirm control and child 1 holds the wheels. The wheel
        // positions set here produce the location text asserted next.
        ViewGroup picker = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup wheels = (ViewGroup) picker.getChildAt(1);
        ((WheelView) wheels.getChildAt(0)).setCurrentItem(2);
        ((WheelView) wheels.getChildAt(1)).setCurrentItem(1);
        picker.getChildAt(0).performClick();
        assertEquals("江苏 苏州市 姑苏区", text(c, R.id.tv_changeaddr_location));
        c.findViewById(R.id.tv_changeaddr_setdefault).performClick();
        // Cancelling the set-default dialog must leave both save and set-default enabled, so the
        // user can try again.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_delete_cancel).performClick();
        assertTrue(c.findViewById(R.id.tv_changeaddr_save).isEnabled() && c.findViewById(R.id.tv_changeaddr_setdefault).isEnabled());
        c.findViewById(R.id.tv_changeaddr_setdefault).performClick();
        // Confirming set-default saves the new address and finishes the screen.
        clickOk();
        waitFor(c::isFinishing);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        JsonObject a = addresses().get(0).getAsJsonObject();
        // The server's full_address joins province, city, region and detail without spaces, and
        // the new address is now the default.
        assertEquals("王五 江苏苏州市姑苏区人民路8号 true", a.get("receiver_name").getAsString() + " " + a.get("full_address").getAsString() + " " + a.get("is_default"));
        // A cancelled result still makes the manage list reload, now showing two rows.
        shadowOf(m).receiveResult(addIntent, Activity.RESULT_CANCELED, null);
        waitFor(() -> list(m, R.id.lv_manageaddr_list, 2) != null);
        shadowOf(m.<ListView>findViewById(R.id.lv_manageaddr_list)).performItemClick(1);
        ChangeAddressActivity e = Robolectric.buildActivity(ChangeAddressActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        // The location text of an existing address ends with a trailing space.
        assertEquals("北京 北京市 东城区 ", text(e, R.id.tv_changeaddr_location));
        ((EditText) e.findViewById(R.id.et_changeaddr_receiver)).setText("张三丰");
        e.findViewById(R.id.tv_changeaddr_save).performClick();
        waitFor(e::isFinishing);
        a = addresses().get(1).getAsJsonObject();
        // Editing only the receiver keeps the original address text and its non-default flag.
        assertEquals("张三丰 北京北京市东城区张三路1号 false", a.get("receiver_name").getAsString() + " " + a.get("full_address").getAsString() + " " + a.get("is_default"));
    }

    @Test
    public void chosenAddressReturnsToTheOrder() throws Exception {
        setUp("13910000009");
        http("POST", "shopping_cart/items", "product_id=11&number=1", token);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfirmOrderActivity.class).putExtra("fromCart", true).putExtra("product_ids", "[11]");
        ConfirmOrderActivity o = Robolectric.buildActivity(ConfirmOrderActivity.class, i).setup().get();
        // Waits for both the default receiver to appear and the location row to get its click
        // listener, since tapping earlier would do nothing.
        waitFor(() -> text(o, R.id.tv_order_receiver).contains("张三") && o.findViewById(R.id.rl_confirmorder_location).hasOnClickListeners());
        o.findViewById(R.id.rl_confirmorder_location).performClick();
        Intent ci = shadowOf(o).getNextStartedActivity();
        ChooseAddressActivity c = Robolectric.buildActivity(ChooseAddressActivity.class, ci).setup().get();
        waitFor(() -> list(c, R.id.lv_chooseaddress_addrlist, 2) != null);
        ListView lv = c.findViewById(R.id.lv_chooseaddress_addrlist);
        // The default address (position 1) is pre-checked on the choose screen.
        assertEquals(1, ((AddrListAdapter) lv.getAdapter()).getCheckedPosition());
        shadowOf(lv).performItemClick(0);
        c.findViewById(R.id.ib_chooseaddr_back).performClick();
        // Robolectric does not pass results between separately built activities, so the choose
        // screen's result code and intent are forwarded by hand.
        shadowOf(o).receiveResult(ci, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        assertEquals("收货人：李四", text(o, R.id.tv_order_receiver));
        assertEquals("收货地址：北京北京市东城区李四路1号", text(o, R.id.tv_order_location));
    }
}
