/*
 * Represents an event widget that either posts a game event or checks conditions on other widgets
 * of its form and applies actions to a target. Normal events (type 100) carry a subtype and
 * integer parameters read from a short array by parse and initParams. dispatch packs these into a
 * Vector for CGame.postEvent. Condition events (type 101) store seven parameters through
 * parseCondition. On each key press, onKey calls runCondition, which tests the bits of a condition
 * mask with checkCondition and then applies each bit of an action mask through applyAction.
 */
package com.tencent.qqxlzhangqu;

import java.util.Vector;

/**事件*/
public class CEvent extends CWidget{
	/**
	 * Subtype of a normal event, read from data[4] or set by setState and setEventType; dispatch
	 * posts it as the first element.
	 */
	private int eventType;	//类型
	/**参数*/
	private int[] params;
	/**变长参数*/
	private Vector items;
	
	/**
	 * String ids chosen by action 4.
	 */
	public static final int[] textIds = {178, 183, 218, 937, 217, 1285};
	
	/**
	 * Builds an empty normal event that setState or setEventType fills in afterwards, as actions
	 * 13 and 14 of applyAction do.
	 */
	CEvent(){
		type=100;
	}
	
	CEvent(short[] data,CForm owner){
		super();
		// The form is stored before parsing; runCondition returns at once without it.
		setForm(owner);
		parse(data);
	}	
	
	@Override
	public void release() {
	}
	
	public void sendEvent(int param){
		CForm f = form;
		// Without a form the event is posted with id -1.
		int id = -1;
		if(f != null)
			id = f.getFormId();
		dispatch(id, param);
	}
	
	/**
	 * Posts only for normal events (type 100). An eventType 2 event is skipped while flag 256 is
	 * set, and flag 256 is added after every post.
	 */
	public void dispatch(int id,int param){
		if (type == 100 && 
			(!hasFlags(256) || eventType != 2)) {
			// Posted order is eventType first, then each params value, then the items Vector as one
			// last element if present.
			Vector vParams = new Vector();
			vParams.addElement(new Integer(eventType));
			if (params != null) {
				for(int i = 0; i < params.length; i++){
					vParams.addElement(new Integer(params[i]));
				}
			}
			if (items != null) {
				vParams.addElement(items);
			}
			// For example, eventType 5 with params {7, 9} and no items posts the Vector [5, 7, 9].
			CGame.postEvent(id, param, vParams);
			addFlags(256);
		}
	}
		
	/**
	 * The type argument becomes the subtype eventType, not the widget type.
	 */
	public void setState(int type,int[] params,Vector items){
		setEventType(type);
		setParams(params);
		setItems(items);	
	}
	
	public void setItems(Vector items) {
		// The Vector is stored by reference, so the caller's later changes to it show up in the
		// next dispatch.
		this.items = items;
	}
	
	public void setParams(int[] params) {
		this.params = params;
	}

	@Override
	public void paint(Graphics g) {		
	}

	/**
	 * data[0] is the widget type and data[1] the id. Only types 100 and 101 read anything
	 * further.
	 */
	public void parse(short[] data) {
		type = data[0];
		id = data[1];
		switch(type){
		case 100:	//普通事件
			initParams(data);
			break;
		case 101:	//条件事件
			parseCondition(data);
			break;
		}
	}
	
	/**
	 * 检查条件是否达成
	 * @param w	
	 * @return	条件是否达成
	 */
	public boolean checkCondition(CWidget w,int criteria,int value){
		// Criterion 9 is tested before the null check, so it is the only one that can pass with no
		// condition widget. Any other criterion with a null widget, and any unknown criterion,
		// yields false.
		boolean result = false;
		switch(criteria){
		case 9:	//物品存在
			result = GLLib.isKeyPressed(value);
			return result;
		}
		if(w == null){
			return result;
		}
		switch(criteria){
		// Criteria come in opposite pairs: 1 and 0 on flag 4, 2 and 3 on flags 8 or 4096, 4 and 7
		// on selectability.
		case	1:
			result = w.hasFlags(4);
			break;
		case	0:
			result = !w.hasFlags(4);
			break;
		case	3:
			result = !(w.hasFlags(8) || w.hasFlags(4096));
			break;
		case	2:	//禁用状态
			result = (w.hasFlags(8) || w.hasFlags(4096));
			break;
		case	4:
			result = w.isSelectable();
			break;
		case	7:
			result = !w.isSelectable();
			break;
		case	6:
			result = w.isSelected(value);
			break;
		case	5:
			result = w.isFocused();
			break;
		case	8:
			result = w.canScroll() || w.isInteractive();
			break;
		case	10:	//物品选中
			if(w.getType() == 2){
				int select = ((CList)w).getSelectedIndex();
				result = Animator.isItemSelected(select);
			}
			break;						
		case	11:	//是否可进阶
			if(w.getType() == 2){
				int select = ((CList)w).getSelectedIndex();
				int pos = Animator.findAdvanceIndex(select);
				if(pos >= 0){
					result = true;
				}
			}
			break;
		case	12:	//是否点击详细属性页面的激活按钮
			if(w.getType() == 10){
				// Reading the change also clears it, so a second check with no new change returns
				// false.
				result = ((CCheckBox)w).isChanged();
				if(result){
					((CCheckBox)w).setChanged(false);
				}
			}
			break;
		case	13:
			if (w.isFocused() && w.getType() == 2){
				// True for a focused list when there is no base list or the selection lies past
				// the base list's end. The base list is the form's first list.
				CList base = (CList) form.getWidgetByType(2);
				if(base == null || ((CList) w).getSelectedIndex() >= base.getColumnCount()){
					result = true;
				}
			}
			break;
		case	14:
			if (w.isFocused() && w.getType() == 2){
				result = CGame.isReputationMode();
			}
			break;			
		}
		return result;		
	}	
	
	@Override
	public void bind() {			
	}

	@Override
	public void onKey(int code) {
		// Any key code triggers the same re-evaluation; the code itself is not examined, and
		// normal events ignore keys.
		switch(type)
		{
		case 101:
			runCondition();
			break;
		}
	}
	
	/**
	 * Sets eventType only. The widget type keeps the value from the constructor or parse.
	 */
	public void setEventType(int type) {
		this.eventType = type;
	}
	
	public void initParams(short[] data) {
		// Subtype is data[4] and its values start at data[5]. Subtypes not listed leave
		// this.params unchanged, so a fresh event copies nothing.
		eventType = data[4];
		
		// The subtype decides how many values are copied: 1, 2, 4 or 7. For example, subtype 5
		// copies data[5] and data[6].
		switch(eventType)
		{
		case 2:
		case 4:
		case 13:
		case 23:
		case 112:
		case 114:
		case 143:
		case 146:
		case 150:
		case 155:
		case 156:
		case 161:
		case 163:
		case 164:
		case 171:
		case 208:
		case 300:
		case 311:
		case 320:
		case 374:
		case 388:
		case 405:
		case 424:
		case 461:
		case 554:
		case 563:
		case 587:
		case 950:
		case 1135:
			this.params = new int[1]; 
			break;
		case 5:		
		case 18:
		case 104:
		case 153:
		case 406:
		case 451:
		case 543:
		case 550:
			this.params = new int[2];
			break;
		case 3:
		case 149:
			this.params = new int[4];
			break;
		case 211:
			this.params = new int[7];
			break;
		}
		
		if (this.params != null) {
			int length = this.params.length;
			for (int i = 0; i < length; i++) {
				// Shorts widen to int with their sign kept, so a stored -1 stays -1.
				this.params[i] = data[5 + i];
			}		
		}
	}
	
	/**
	 * 检查条件并根据结果执行动作
	 */
	public void runCondition() {
		if(form==null){
			return;
		}
		// Both checks return before any widget lookup, so a condition event whose params were
		// never parsed does nothing.
		if(type != 101 || params == null){
			return;
		}
		
		// result starts true, so an empty condition mask sends every action down its success
		// branch.
		boolean result = true;
		CWidget condition = form.findWidgetById(params[0]);
		CWidget target = form.findWidgetById(params[3]);
		int	mask = params[1];
		int value = params[2];
		int i = 0;
		// Bits 0 to 14 of params[1] select criteria, and the first failing one stops the scan. For
		// example, mask 6 (bits 1 and 2) needs flag 4 set and flag 8 or 4096 set.
		while(i < 15){
			if((mask & (1 << i)) != 0){
				if(!checkCondition(condition,i,value)){
					result = false;
					break;
				}
			}
			i++;
		} 
		// Actions run even when the condition failed, because several of them undo their effect
		// when result is false.
		mask = params[4];
		value = params[5];
		int elseValue = params[6];
		// Actions run in ascending bit order of params[4], each against target, with condition as
		// the condition widget.
		for(i = 0; i  < 15; i++){
			if((mask & (1 << i)) != 0){
				// 根据成立结果来面对物件
				applyAction(target, condition, i,value,elseValue,result);
			}
		}
	}
	/**
	 * 条件事件
	 * @param data
	 */
	public void parseCondition(short[] data) {
		// Source layout is data[4..10], so the short array needs at least 11 entries.
		this.params = new int[7];
		this.params[0] = data[4];	//条件物件id
		this.params[1] = data[4 + 1]; //条件集合
		this.params[2] = data[4 + 2];
		this.params[3] = data[4 + 3]; //对象物件id
		this.params[4] = data[4 + 4]; //动作集合
		this.params[5] = data[4 + 5];
		this.params[6] = data[4 + 6];
	}

	public void applyAction(CWidget target,CWidget condition, int action, int value,	int elseValue, boolean result) {
		// With a null target nothing happens, whatever the action number.
		if(target == null){
			return;
		}
		switch(action)
		{
		// Actions 0 to 3 set or clear one flag from result in both branches, so flag 4 or 8 always
		// follows the latest outcome.
		case 0:
			if(result){
				target.removeFlags(4);
			} else{
				target.addFlags(4);
			}
			break;
		case 1:
			if(result){
				target.addFlags(4);
			}else{
				target.removeFlags(4);
			}
			break;
		case 2:
			if(result){
				target.addFlags(8);
			} else{
				target.removeFlags(8);
			}
			break;
		case 3:
			if(result){
				target.removeFlags(8);
			}else{
				target.addFlags(8);
			}
			break;
		case 4:
			{
				// value and elseValue index textIds, so each must be 0 to 5.
				String text = CGame.getString(result?CEvent.textIds[value]:CEvent.textIds[elseValue]);
				if(text != null){
					target.setTitle(text);
				}
			}
			break;	
		case 5:
			{
				// The chosen widget becomes the command bar's event only when it is a normal event
				// and the target is type 3.
				CWidget event = null;
				if(result){
					event=form.findWidgetById(value);
				}else{
					event=form.findWidgetById(elseValue);	
				}
				if(event != null && event.getType()==100 && target.getType()==3){
					((CCommandBar)target).setEvent(event);
				}
			}
			break;
		case 6:
			// Needs success, a grid (type 5) as condition and a string item (type 1) as target.
			// Any other outcome empties lastText, so the next success always retitles.
			if(result && condition.getType() == 5 && target.getType() == 1){
				CGrid grid = (CGrid)condition;
				CStringItem si = (CStringItem)target;
				if(grid != null && si != null){
					CWidgetBase cursorItem = grid.getCursorItem();
					String str = "";
					// Grid id 6 shows the name and action parameter: raw in detail mode 4,
					// otherwise formatted together with the action mask.
					if (cursorItem != null && 6 == grid.getId()) {
							switch (CGame.detailMode) {
							case 4:
								str = cursorItem.getName() + "  " + cursorItem.getActionParam();
								break;
							default:
								str = cursorItem.getName() + "  " + CGame.formatValue(cursorItem.getActionMask(), cursorItem.getActionParam());
							}
						}
					// Grid id 7 shows the cursor item's price when nothing is selected, or the
					// total for all selected items otherwise.
					if(7 == grid.getId()){
						if(grid.getSelectionCount() <= 0){
							int num = 0;
							if(cursorItem != null){
								// Types 2, 3 and 9 read their price differently; any other type
								// leaves num at 0.
								switch(cursorItem.getType()){
								case 2:
									CWidgetBase leader = ((Skill2)cursorItem);
									num = ((Skill2)leader).getPrice();
									break;
								case 3:
									Role army = ((Role)cursorItem);
									num = army.getPrice();

									break;
								case 9:
									CWidgetBase item = cursorItem;
									num = item.getPrice();				
									break;
								}												
							str = cursorItem.getName() + "  " + CGame.getString(786) + CGame.getString(782) + CGame.getString(787) + "  " +
							Integer.toString(num) + CGame.getUnitText(1);
							
							}
						}else{
							int sum = 0;
							int[] selection = grid.getSelection();
							CWidgetBase[] gridItems = grid.getItems();
							for(int s = 0; s < selection.length; s++){
								// Negative selection entries are skipped. A leader adds points
								// times price, for example 3 × 2 = 6.
								if(selection[s] >= 0){
									CWidgetBase item = gridItems[selection[s]];
									if(item != null){
										switch(item.getType()){
										case 2:
											sum+=(((Skill2)item).getPoints()
												*((Skill2)item).getPrice());												
											break;
										case 3:
											
											sum+=(((Role)item).getPrice());
											break;
										case 9:
											
											sum+=(item.getPrice());
											break;
										}												
									}	
								}
							}
							str = CGame.getString(786) + CGame.getString(783) + CGame.getString(787)  + "  " + CGame.getString(789) + sum + CGame.getUnitText(1);							
						}							
					}					
					// The item is retitled only when the text changed, so repeated runs with the
					// same text leave it untouched.
					if(!lastText.equals(str)){
						si.setTitle(str);
						lastText = str;
					}
				}
			}else{
				lastText = "";
			}			
			break;
		case 7:
			if(result){
				form.setFocusWidget(target);
			}
			break;
		case 8:
			// Grid id 26 shows the cursor name. For type 3 the name is coloured by quality when
			// the quality indexes qualityColors, and a non-zero enhance level is appended, for
			// example "+2". On failure the label is cleared.
			if(condition.getType() == 5 && target.getType() == 1){
				CGrid grid = (CGrid)condition;
				CStringItem si = (CStringItem)target;
				if(grid != null && si != null){
					if(result){
						CWidgetBase cursorItem = grid.getCursorItem();
						String str = "";
						if(cursorItem != null && 26 == grid.getId()){
							str = cursorItem.getName();
							if(cursorItem.getType() == 3)
							{
								Role army=(Role)cursorItem;
								int quality=army.getQuality();
								if(quality<CGame.qualityColors.length)
								{
									str=CGame.colorText(str,CGame.qualityColors[quality],false);
								}
								if(army.getEnhanceLevel() != 0){
									str+="+"+army.getEnhanceLevel();
								}
							}
						}
						if(!lastText.equals(str)){
							si.setTitle(str);
							lastText = str;
						}
					}else{
						si.setTitle("");		
						lastText = "";
					}
				}
			}
			break;	
		case 9:
			// The bar is left alone while the condition widget has flag 8 or 4096, which
			// criterion 2 treats as disabled.
			if(target.getType() == 8 && !condition.hasFlags(8) && !condition.hasFlags(4096)){
				CTopBar bar = (CTopBar)target;
				// On success the bar is set to mode 0 and installed on the form. On failure it is
				// set to mode 1 and the form's top bar is removed.
				if(result){
					if(form !=null){
						bar.setMode(0);
						form.setTopBar(bar);
					}
				}else{
					if(form != null){
						bar.setMode(1);
						form.setTopBar(null);
					}
				}
			}		
			break;
		case 10:
			if(target.getType() == 10 && result)
			{
					// The checkbox named by params[0] picks the row of CGame.checkBoxOptions whose
					// third column holds the item ids for the target.
					CCheckBox conditionBox = (CCheckBox) form.findWidgetById(params[0]);
					int index = conditionBox.getFirstCheckedIndex();
					CCheckBox cb = (CCheckBox) target;
					cb.setItemIds((int[]) CGame.checkBoxOptions[index][2]);
			}
			break;
		case 11:
			if(target.getType() == 8){
				CTopBar bar = (CTopBar)target;
				if(result){
					// value names the single bar item to show or hide.
					bar.showItem(value);
				}else{
					bar.hideItem(value);
				}
			}
			break;		
		case 12:
			if(condition.getType() == 2 && target.getType() == 3){
				CList list = (CList) condition;
				CCommandBar cb = (CCommandBar) target;
				// Runs only for a list that is not selectable. A scrollable or interactive list
				// first enables the bar with text 183. Then the currency at index 1 of the
				// selected items decides: the points currency needs trade mode 3 (text 1547), and
				// any other currency needs mode 1 (text 1546). Otherwise the bar is disabled with
				// flag 8.
				if(result == true && !list.isSelectable()){
					//如果可以兑换或者刷新
					if(list.canScroll() || list.isInteractive()){
						//把购买设置默认
						cb.removeFlags(8);
						cb.setTextId(183);
					}
					String currency = (String) list.getSelectedItems().elementAt(1);					
					if(list.getDataParams() != null){
						int tradeMode = (Integer)list.getDataParams().elementAt(1);
						if(currency != null){
							if(currency.equals(CGame.pointsType)){
								//如果是点数
								 if(tradeMode == 3){
									 //如果可以兑换
									 cb.removeFlags(8);
									 cb.setTextId(1547);
								 }else{
									 cb.addFlags(8);
								}
								}else{
									if(tradeMode == 1){
										//如果可以购买
									 cb.removeFlags(8);
									 cb.setTextId(1546);
								}else{
									 cb.addFlags(8);
								}
								}						
							}
					}					
								
				}
			}
			break;
		case 13:
			if(target.getType() == 3){
				CCommandBar bar = (CCommandBar)target;
				CWidget page = getForm().getFocusWidget();
				if(page.getType() == 11){
					CObjectBox box = (CObjectBox)page;
					int state = CGame.getObjectManageStateByPageId(box.getId());
					CEvent ce = null;
					// Ignores result and uses the form's focused object box. State 0 disables the
					// bar. State 1 enables it with text 217 and a new subtype-1123 event carrying
					// the bag position. State 2 sets text 1623 and action 30.
					switch(state){
					case 0:
						bar.addFlags(8);
						break;
					case 1:
						bar.removeFlags(8);
						bar.setTextId(217);
						int bagPosition = CGame.bagPositions[CGame.getObjectIndexByPageId(box.getId())];
						ce = new CEvent();
						ce.setState(1123, new int[]{bagPosition}, null);	
						bar.setEvent(ce);
						break;
					case 2:
						bar.removeFlags(8);
						bar.setTextId(1623);
						bar.setActionId(30);
						break;
					}
					}
			}
			break;		
		case 14:
			if(target.getType() == 3){
					// The focused widget's id picks the label. Id 5 follows reputationToggle (217
					// with action 15, else 1718 with action 14). Id 7 always uses 1718 with action
					// 14. Id 20 uses 217 and a new subtype-507 event.
					int focusId = getForm().getFocusWidget().getId();
					CEvent ce = null;
					if(focusId == 5){
						if(CGame.reputationToggle){
							((CCommandBar)target).setTextId(217);				
							((CCommandBar)target).setActionId(0x0f);
						}else{
							((CCommandBar)target).setTextId(1718);				
							((CCommandBar)target).setActionId(0x0e);
						}
					}else if(focusId == 7){
						((CCommandBar)target).setTextId(1718);				
						((CCommandBar)target).setActionId(0x0e);	
					}else if(focusId == 20){
						((CCommandBar)target).setTextId(217);
						ce = new CEvent();
						ce.setEventType(507);
						((CCommandBar)target).setEvent(ce);						
					}
			}
			break;			
		}
	}
	public int getEventType() {
		return eventType;
	}
	public int[] getParams() {
		return params;
	}
	public Vector getItems() {
		// Creates an empty Vector on first call, so callers never get null, and dispatch then
		// appends that Vector as an element.
		if(items==null){
			items=new Vector();
		}
		return items;
	}
	/**
	 * Last text written by action 6 or 8. The two share it, so alternating between them retitles
	 * each time.
	 */
	private String lastText = "";
}
