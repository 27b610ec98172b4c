/*
 * Lazily created singleton that keeps the user's phone number in memory and in the "local_data"
 * preferences under "userphone". hasPhone checks only the cached field, so it stays false until
 * loadPhone, savePhone or getPhone has filled it.
 */
package com.jt.iwala.personal.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class UserPhoneManager {
    private String phone;
private static UserPhoneManager instance;
    public static UserPhoneManager getInstance(){
        if(instance==null){
            instance=new UserPhoneManager();
        }
        return instance;
    }
 private UserPhoneManager(){

 }
    //加载用户手机号码
    public String loadPhone(Context context){
        SharedPreferences sp=context.getSharedPreferences("local_data",Context.MODE_APPEND);
        // A missing key returns "", so after this call phone is never null.
        phone=sp.getString("userphone","");
        return phone;
    }
    //保存用户手机号码
    public void savePhone(Context context,String phone) {
        SharedPreferences sp=context.getSharedPreferences("local_data",Context.MODE_APPEND);
       sp.edit().putString("userphone",phone).commit();
        this.phone=phone;
    }
    //判断有无保存手机号
    public boolean hasPhone(){
       return !TextUtils.isEmpty(phone);
    }
    //打开登录界面
    public void openLogin(Context context){
        context.startActivity(new Intent(context,HeydoLoginActivity.class));
    }
    //清除登录信息
    public void clearPhone(Context context) {
        SharedPreferences sp=context.getSharedPreferences("local_data",Context.MODE_APPEND);
        // clear() removes every key in "local_data", not only "userphone".
        sp.edit().clear().commit();
        this.phone=null;
    }

    public String getPhone(Context context) {
        // Reloads only when nothing is cached, including right after clearPhone; with empty
        // storage it then returns "".
        if(phone==null){
            loadPhone(context);
        }
        return phone;
    }
}
