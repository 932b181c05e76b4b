/*
 * Lets a script that refers to other files list them as name-to-path pairs through
 * onAddLinkedFile, then shows and serializes those pairs. In the info view, each pair is followed
 * by an error line when the manager reports the path missing. Existence answers are cached per
 * path and dropped whenever a script file change is reported.
 */
package com.js.jscom.script;

import com.js.jscom.R;
import com.js.jscom.model.ScriptLineInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import json.JSONObjectFixed;

import org.json.JSONObject;

public abstract class BasicLinkFileScript extends RunnableScript implements ZDScript.LinkFileScript{
 
	public BasicLinkFileScript(JSONObject json) {
		super(json);
	}
	
	public abstract void    onAddLinkedFile(ZDScriptManager scriptManager, Map<String , String> locs);
	

	
	@Override
	public abstract List<String> getLinkedOtherFiles();//列表：

	
	/**
	 * Maps each path to its existence answer, so each path is asked of the manager once until the
	 * cache is cleared.
	 */
	private HashMap<String, Boolean> cachedExistInfo = new HashMap<String, Boolean>();

	//处理onCreateInfoViewLines
	public void onCreateInfoLinesWithOutLinked(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> list){
	}
	
	
	//处理onCreateInfoViewLines

	@Override
	public final void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> list) {
		Map<String,String> scripts = createLinkedFile(scriptManager);
		Iterator<Entry<String, String>> iters = scripts.entrySet().iterator();
		while(iters.hasNext()){
			Entry<String, String> entry = iters.next();
			String  rName = entry.getKey();
			String path= entry.getValue();
			list.add(new ScriptLineInfo(rName, path));

			// Without a manager, no existence check is done and no error line is added.
			if (scriptManager != null){
				Boolean exist = cachedExistInfo.get(path);
				if(exist==null){
					exist = scriptManager.isLinkedOtherFileExist(path);
					cachedExistInfo.put(path, exist);
				}
				if(!exist){
					ScriptLineInfo info = new ScriptLineInfo(null,ZDScript.getResString(R.string.state_read_file_error));//读取文件出错
					info.setValueDrawablLeftResId(R.drawable.script_state_alert);
					list.add(info);
				}
			}
		}
		
		// Subclass lines follow the linked-file lines here.
		onCreateInfoLinesWithOutLinked(scriptManager, list);
		
	}
	

	@Override
	public void onScriptManagerScriptFileChange(File file) {
		super.onScriptManagerScriptFileChange(file);
		cachedExistInfo.clear();
	}
	

	private Map<String , String> createLinkedFile(ZDScriptManager scriptManager){
		Map<String , String> map = new LinkedHashMap<String, String>(); 
		onAddLinkedFile(scriptManager,map);
		return map ;
	}

	
	///处理toStringContent
	
	public void toStringContentWithOutLinked(JSONObjectFixed json){
	}
	
	@Override
	public void toStringContent(JSONObjectFixed json) {
		Map<String , String> scripts = createLinkedFile(null);
		Iterator<Entry<String, String>> iters = scripts.entrySet().iterator();
		while(iters.hasNext()){
			Entry<String, String> entry = iters.next();
			String rName = entry.getKey();
			String r = entry.getValue();
			// Each pair is written as-is, path under its name, before the subclass's own fields.
			json.put(rName ,  r );
		}
		toStringContentWithOutLinked(json);
	}
}
