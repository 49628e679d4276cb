package com.baidu.hi.luckymoney.channel.callback;

import com.baidu.hi.eapp.entity.EmployeeEntity;

/** Receives an employee's corp card once it is known. */
public interface EmployeeCallback {

    void onSuccess(EmployeeEntity employee);
}
