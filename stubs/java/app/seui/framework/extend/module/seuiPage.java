/*
 * Stand-in for the seui framework's page opener (the framework that hosts this plug-in is not
 * served anywhere): starts an Intent for the page, its url as data, its name and params as
 * extras.
 */
package app.seui.framework.extend.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;

import app.seui.framework.extend.bean.PageBean;

public class seuiPage {

    /**
     * ACTION_VIEW of the page's url, extras "pageName" and "params" (the params as a JSON string).
     */
    public static void openWin(Context context, PageBean bean) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getUrl()));
        intent.putExtra("pageName", bean.getPageName());
        intent.putExtra("params", JSON.toJSONString(bean.getParams()));
        context.startActivity(intent);
    }
}
