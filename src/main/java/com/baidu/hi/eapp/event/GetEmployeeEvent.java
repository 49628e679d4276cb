package com.baidu.hi.eapp.event;

import com.baidu.hi.eapp.entity.EmployeeEntity;

/** Posted on the event bus when an employee's corp card has arrived. */
public class GetEmployeeEvent {

    private final EmployeeEntity employee;

    public GetEmployeeEvent(EmployeeEntity employee) {
        this.employee = employee;
    }

    public EmployeeEntity getEmployee() {
        return employee;
    }
}
