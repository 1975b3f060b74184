/*
 * Reaches the running Application by reflection, invoking ActivityThread's static
 * currentApplication with a null receiver; any failure of the lookup propagates as Exception.
 */
package com.talreren.dlr;

import android.app.Application;

class DLRLicenseUtil
{
    /**
     * The running application, looked up through the framework's activity thread.
     */
    static Application getApplication() throws Exception {
        return (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
    }
}
