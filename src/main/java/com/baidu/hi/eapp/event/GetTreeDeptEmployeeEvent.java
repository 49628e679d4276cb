package com.baidu.hi.eapp.event;

/**
 * Posted on the event bus when a fetch of a department's employees has ended: code 1 they are
 * known, 0 failed; realCountEmp the department's own employee count the server reports (-1 when
 * not told); waitingContactQuery whether their contacts are still being asked for.
 */
public class GetTreeDeptEmployeeEvent {

    private final long deptId;
    private final int code;
    private final int realCountEmp;
    private final boolean waitingContactQuery;

    public GetTreeDeptEmployeeEvent(long deptId, int code, int realCountEmp, boolean waitingContactQuery) {
        this.deptId = deptId;
        this.code = code;
        this.realCountEmp = realCountEmp;
        this.waitingContactQuery = waitingContactQuery;
    }

    public long getDeptId() {
        return deptId;
    }

    public int getCode() {
        return code;
    }

    public int getRealCountEmp() {
        return realCountEmp;
    }

    public boolean isWaitingContactQuery() {
        return waitingContactQuery;
    }
}
