/*
 * Turns a click into an "add" action. The menu type chosen at construction either launches one
 * screen directly or, for any type not matched, opens a five-entry popup whose item clicks start
 * group creation, adding a contact, QR scanning, a new to-do or a new note. A click is ignored
 * while the context is null or the pop flag is 0. An optional anchor arrow is hidden on each
 * accepted click.
 */
package com.baidu.hi.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.R;
import com.baidu.hi.beep.BeepOrigin;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.logic.PopupMenuManager;
import com.baidu.hi.mdc.core.MdcManager;
import com.baidu.hi.notes.logic.NotesLogic;
import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.task.logics.TaskLogic;
import com.baidu.hi.task.views.v2.TaskEditActivity;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.IntentUtil;

public class AddMenuClickListener implements View.OnClickListener {
	//menuType 为 -1时支持，显示不同的menu
	private final int mMenuType;			// 菜单类型
	final Activity mContext;				// activity上下文，用来启动Activity
	private final int menuFlag;				// pop的标志位，为0时不响应点击
	private final String prefKey;					// 点击时把对应的pref改成0
	private ImageView anchorImage = null;  //点击完后要 gone的箭头
	/**
	 * Handed unchanged to the popup menu; null when built through the three- or four-argument
	 * constructors.
	 */
	private final String[]  itemFlags;     //menu 所要的标记

	private AddMenuClickListener(Activity context, int menuType, int menuFlag, String[] itemFlags, String prefKey) {
		mContext = context;
		mMenuType = menuType;
		this.menuFlag = menuFlag;
		this.prefKey = prefKey;
		this.itemFlags = itemFlags;
	}

	/**
	 * Uses menu type -1, which matches no direct branch in onClick, so every accepted click opens
	 * the popup with these item flags.
	 */
	public AddMenuClickListener(Activity context, int menuFlag, String[] itemFlags, String prefKey) {
		this(context, -1, menuFlag, itemFlags, prefKey);
	}

	/**
	 * Leaves itemFlags and prefKey null, so no item flags reach the popup and no preference is
	 * reset on click.
	 */
	public AddMenuClickListener(Activity context, int menuType, int menuFlag) {
		this(context, menuType, menuFlag, null, null);
	}

    public AddMenuClickListener(Activity context, int menuType, int menuFlag, String prefKey) {
        this(context, menuType, menuFlag, null, prefKey);
    }

	public void setAnchorImage(ImageView anchorImage) {
		this.anchorImage = anchorImage;
	}

	@Override
	public void onClick(View v) {
		if (mContext == null || menuFlag == 0) {
			return;
		}
		if (anchorImage != null) {
			anchorImage.setVisibility(View.GONE);
            // The preference is zeroed only when an anchor image has been set; a prefKey without
            // an anchor is never written.
            if (prefKey != null) {
                PreferenceUtil.putInt(prefKey, 0);
            }
		}
		// Types 0, 41, 1, 51 and 61 act directly; every other value, including -1, falls through
		// to the popup menu.
		if (mMenuType == 0) {
			// Same launch as popup position 0, without clearing that entry's preference flag.
			new IntentUtil.ChatLauncherBuilder(mContext)
					.setStartFrom("start_from_create_group")
					.setChatType(1)
					.setMaxCount(50)
					.launch();
		} else if (mMenuType == 41){
			Intent intent = new Intent(mContext, AddGroupAdvanced.class);
			mContext.startActivity(intent);
		} else if (mMenuType == 1) {
			mContext.startActivity(
					new Intent(mContext, AddFriend.class));
		} else if (mMenuType == 51) {
			((MainActivity) mContext).onForwardClick();
        }  else if (mMenuType == 61) {
			mContext.startActivity(new Intent(mContext, AddContactsActivity.class));
        } else {
			// Any popup already showing is dismissed, and the menu-showing flag is set before the
			// new menu appears.
			PopupManager.getInstance().dismiss();
			PreferenceUtil.setMenuShowing(true);
			// Labels, icons and the positions handled below pair by index, so all three must
			// change together when an entry is added or moved.
			PopupMenuManager.getInstance().showPopupMenu(menuFlag, v, mContext, mContext.getResources().getStringArray(R.array.main_menu_strs),
					new int[]{R.drawable.menu_create_topic, R.drawable.menu_create_contact, R.drawable.menu_code_scan,
							R.drawable.menu_create_todo, R.drawable.menu_create_notes},
					itemFlags,
							  new AdapterView.OnItemClickListener() {
								  @Override
								  public void onItemClick(AdapterView<?> adapterView,
														  View view, int pos, long l) {
									  switch (pos) {
										  case 0:
											  // Each entry first zeroes its own preference flag,
											  // then performs its action.
											  PreferenceUtil.putInt("flag_conversation_pop_create_topic", 0);
											  // 创建群
											  new IntentUtil.ChatLauncherBuilder(mContext)
													  .setStartFrom("start_from_create_group")
													  .setChatType(1)
													  .setMaxCount(50)
													  .launch();
											  break;
										  case 1:
											  // 创建联系人
											  PreferenceUtil.putInt("flag_conversation_pop_add_contact", 0);
											  mContext.startActivity(
													  new Intent(mContext, AddFriendOrGroup.class));
											  break;
										  case 2:
											  BeepOrigin.getInstance().reset();
											  // 二维码
											  PreferenceUtil.putInt("flag_conversation_pop_qrcode", 0);
											  final QrService qrService = MdcManager.getInstance().getProtocolInterpreter().create(QrService.class);
											  qrService.startQrScanActivity(mContext);
											  break;
										  case 3:
											  // 创建待办
											  PreferenceUtil.putInt("flag_conversation_pop_create_todo", 0);
											  // The to-do flag is cleared in any case, but the
											  // edit screen opens and creation is reported only
											  // from a BaseBridgeActivity.
											  if (mContext instanceof BaseBridgeActivity) {
											  	Intent todo = TaskEditActivity.buildIntent(mContext, 0l, 0,
															  4);
												((BaseBridgeActivity) mContext).orignalStartActivityWithoutBackground(todo, false);
											 	TaskLogic.reportCreateTask(-1, 2);
											  }
											  break;
										  case 4:
											  // 创建笔记
											  PreferenceUtil.putInt("flag_conversation_pop_create_notes", 0);
											  NotesLogic.getInstance().createNote(mContext);
											  break;
                                          default:
                                              break;
									  }
								  }
							  });
		}
	}
}
