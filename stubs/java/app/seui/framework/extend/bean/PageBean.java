/*
 * Stand-in for the seui framework's PageBean (the framework that hosts this plug-in is not served
 * anywhere): the page description this plug-in fills before seuiPage.openWin.
 */
package app.seui.framework.extend.bean;

import java.util.Map;

public class PageBean {
    private String url;
    private String pageType;
    private Map<String, Object> params;
    private String pageName;
    private String statusBarType;
    private String backgroundColor;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setStatusBarType(String statusBarType) {
        this.statusBarType = statusBarType;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
