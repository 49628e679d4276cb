package com.baidu.hi.entity;

// CORE-DATA skeleton
public class ChildDepartmentEntity {


}
