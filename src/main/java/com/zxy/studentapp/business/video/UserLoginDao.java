/*
 * Stores and reads the first-use flag per user id through UserLoginBean rows; an unknown user
 * counts as first use, and set must create the row before notFist can clear its flag.
 */
package com.zxy.studentapp.business.video;

import java.util.List;

import org.litepal.crud.DataSupport;

public class UserLoginDao {


    public void set(String userid){
        UserLoginBean userLoginBean = getOne(userid);
        if(userLoginBean==null){
            new UserLoginBean(userid).save();
        }
    }

    public void notFist(String userid){
        UserLoginBean one = getOne(userid);
        if(one!=null){
            one.setFirst(false);
            one.save();
        }
    }

    /**
       * 是否是第一次使用
     * @param userid
     * @return
     */
    public  boolean isFirst(String userid){
        UserLoginBean one = getOne(userid);
        if(one!=null){
            return one.isFirst();
        }
        return true;
    }

    private UserLoginBean getOne(String userid){
        // Loads every row and compares ids in memory, so cost grows with the table.
        List<UserLoginBean> all =  DataSupport.findAll(UserLoginBean.class);
        for(UserLoginBean bean:all){
            if(bean.getUserid().equals(userid)){
                return bean;
            }
        }
        return null;
    }
}
