/*
 * Manages CTextEdit views inside one RelativeLayout, each keyed by a form id and a widget id.
 * addEdit creates and attaches an edit, and findEdit, setEditText and removeEdit scan the layout's
 * children in order for both ids. The show, hide and dim methods switch visibility for all edits
 * or for one form.
 */
package com.tencent.qqxlzhangqu;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class ViewManager {

	 private Context context;  
	 private RelativeLayout layout;
	 /**
	  * Holds the first five edits ever added; removeEdit leaves it unchanged.
	  */
	 private CTextEdit[] firstEdits= new CTextEdit[5];
	 public ViewManager(Context context,RelativeLayout layout){
		this.context = context;
		this.layout = layout;
	}
	//寻找一个TextEdit
	 public  CTextEdit findEdit(int formId,int editId){
		 int count = layout.getChildCount();  
		 for(int i = 0; i< count; ++i)  
	     {  
	         View child = layout.getChildAt(i);  
	         if(child instanceof CTextEdit)  
	         { 
	        	 CTextEdit e =((CTextEdit) child); 
	        	 if(e.getFormId() == formId && e.getWidgetId() == editId){
	        		 return e;
	        	 }
	         }  
	     }  
		return null;
	 }
	 
	//让全部TextEdit显示
	 public void showAllEdits(){
		 int count = layout.getChildCount();  
		 for(int i = 0; i< count; ++i)  
	     {  
	         View child = layout.getChildAt(i);  
	         if(child instanceof CTextEdit)  
	         {  
	        	 CTextEdit e =((CTextEdit) child); 
	        	 	 e.setVisibility(View.VISIBLE);
	         }  
	     }  
	 }
	//显示属于一个formId的全部TextEdit
	 public void showEditsById(int formId){
		 int count = layout.getChildCount();
		 for(int i = 0; i< count; ++i)  
	     {  
	         View child = layout.getChildAt(i);  
	         if(child instanceof CTextEdit)  
	         {  
	        	 CTextEdit e =((CTextEdit) child); 
	        	 if( e.getFormId() == formId && e.getVisibility() != View.GONE)
	        		 e.setVisibility(View.VISIBLE);
	         }  
	     }  
	 }
	 //添加TextEdit，参数（formID，编号，X坐标，Y坐标，Width，Height）
	 public void addEdit(int formId,int editId,int x,int y,int w,int h,int color,int maxLength){
		 // Only the first five edits are recorded in firstEdits. Every edit is added to the
		 // layout either way.
		 CTextEdit e = new CTextEdit(context,editId,maxLength,formId,editId,x,y,w,h);
		 e.setTextColor(color);
		 for(int i = 0; i < 5; ++i){
			 if(firstEdits[i] == null){
				 firstEdits[i] = e;
				 break;
			 }
		 }
		 layout.addView(e);
	 }
	 //设置文本内容
	 public void setEditText(int formId, int widgetId, String text) {
		    CTextEdit editFound = findEdit(formId, widgetId);
		    if (editFound != null) {
		        editFound.setTextSafe(text);
		    }
		}
	 /**
	  * GONE also takes the edits out of what showEditsById and dimEditsById change.
	  */
	 public void hideAllEdits(){
		 int count = layout.getChildCount();
		 for(int i = 0; i< count; ++i)  
	     {  
	         View child = layout.getChildAt(i);  
	         if(child instanceof CTextEdit)  
	         {  
	        	 CTextEdit e =((CTextEdit) child); 
	        		 e.setVisibility(View.GONE);
	         }  
	     }  
	 }
	 //暗化一个FormId对应的EditText
	 public void dimEditsById(int formId){
		 int count = layout.getChildCount();
		 for(int i = 0; i< count; ++i)  
	     {  
	         View child = layout.getChildAt(i);  
	         if(child instanceof CTextEdit)  
	         {  
	        	 CTextEdit e =((CTextEdit) child); 
	        	 if( e.getFormId() == formId && e.getVisibility() != View.GONE)
	        	 e.setVisibility(View.INVISIBLE);
	         }  
	     }  
	 }
	//让相应FormID和EdittextID的EditView被移除
	 public void removeEdit(int formId,int editId){
		 int count = layout.getChildCount();  
		 for(int i = 0; i< count; ++i)  
	     {  
	         View child = layout.getChildAt(i);  
	         if(child instanceof CTextEdit)  
	         {  
	        	 CTextEdit e =((CTextEdit) child); 
	        	 if(e.getFormId() == formId && e.getWidgetId() == editId){
	        		 layout.removeView(e);
	        		 break;
	        	 }
	         }  
	     }
	 }
}
