/*
 * Base type for the call overlay: a RelativeLayout whose setters and toggles are empty and whose
 * getCallerName returns "", so the controller can drive any layout variant through one type while
 * each subclass overrides only what it shows.
 */
package com.calldorado.android.ui.wic;

import android.content.Context;
import android.widget.RelativeLayout;

import com.calldorado.data.Search;

public class WICLayoutType extends RelativeLayout
{
    public WICLayoutType(Context context)
    {
        super(context);
    }

    public void setCallerName(String name){
    }
    public void setCallerAddress(String name){
    }
    public String getCallerName(){return "";
    }


    public void setCallerDescription(String description){
    }
    public void setDataSource(String sourceString, Object url){
    }
    public void showFoundInDatasource(boolean visibility){
    }
    public void showDatasourceHideFoundIn(boolean hide){
    }

    public void setCallerPhoneNumber(String name, Search search){
    }
    public void setSearch(Search search){
    }
}
