package com.baidu.hi.bean.event;

/**
 * A change of the user's own data (name, card) got no answer in time.
 */
public class PersonalDataEditTimeoutEvent {
}
