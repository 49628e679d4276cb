/*
 * Event holding a list of public accounts for suggestions; the list is null until the setter
 * assigns it, since there is no constructor argument.
 */
package com.baidu.hi.eapp.event;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.PublicAccount;

import java.util.List;

public class GetPublicAccountSuggestEvent extends BaseEvent {
    private List<PublicAccount> publicAccounts;

    public List<PublicAccount> getPublicAccounts() {
        return publicAccounts;
    }

    public void setPublicAccounts(List<PublicAccount> publicAccounts) {
        this.publicAccounts = publicAccounts;
    }
}
