/*
 * Lets a script made of named nested scripts describe and serialize them in one way. Subclasses
 * put their nested scripts into an insertion-ordered map through onAddInneredScripts. The map is
 * rebuilt on each call and may receive a null manager. The info view, the JSON content and
 * getInneredScripts are all derived from that map.
 */
package com.js.jscom.script;

import android.text.TextUtils;

import com.js.jscom.model.ScriptLineInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import json.JSONObjectFixed;

import org.json.JSONObject;

public abstract class BasicInnerAbleScript extends RunnableScript implements ZDScript.InnerAbleScript{
 
	public BasicInnerAbleScript(JSONObject json) {
		super(json);
	}
	
	private Map<String , RunnableScript> createInneredScripts(ZDScriptManager scriptManager){
		Map<String , RunnableScript> map = new LinkedHashMap<String, RunnableScript>(); 
		onAddInneredScripts(scriptManager,map);
		return map ;
	}
	
	public abstract void  onAddInneredScripts(ZDScriptManager scriptManager,Map<String , RunnableScript> locs);

	//处理onCreateInfoViewLines
	public abstract void onCreateInfoLinesWithOutInnered(ZDScriptManager scriptManager,ArrayList<ScriptLineInfo> list);

	@Override
	public final void onCreateInfoViewLines(ZDScriptManager scriptManager,
			ArrayList<ScriptLineInfo> list) {
		// Own lines come first, then one line per nested script; entries with an empty name or a
		// null script are skipped.
		onCreateInfoLinesWithOutInnered(scriptManager, list);
		Map<String , RunnableScript> scripts = createInneredScripts(scriptManager);
		Iterator<Entry<String, RunnableScript>> iters = scripts.entrySet().iterator();
		while(iters.hasNext()){
			Entry<String, RunnableScript> entry = iters.next();
			String rName = entry.getKey();
			RunnableScript r = entry.getValue();
			if(!TextUtils.isEmpty(rName) && r!=null){
				list.add(new ScriptLineInfo(rName , r));
			}
		}
	}

	///处理toStringContent
	public abstract void toStringContentWithOutInnered(JSONObjectFixed json);
	
	@Override
	public void toStringContent(JSONObjectFixed json) {
		toStringContentWithOutInnered(json);
		// The parent's end output is written between this script's own fields and the nested
		// scripts; the empty toStringEnd override keeps the end step from writing it a second
		// time.
		super.toStringEnd(json);
		Map<String , RunnableScript> scripts = createInneredScripts(null);
		Iterator<Entry<String, RunnableScript>> iters = scripts.entrySet().iterator();
		while(iters.hasNext()){
			Entry<String, RunnableScript> entry = iters.next();
			String rName = entry.getKey();
			ZDScript r = entry.getValue();
			if(!TextUtils.isEmpty(rName) && r!=null){
				json.put(rName , r.toJson());
			}
		}
	}

	
	@Override
	public List<RunnableScript> getInneredScripts() {
		// Unlike the two loops, this keeps entries with empty names and null values.
		return new ArrayList<RunnableScript>( createInneredScripts(null).values());
	}

	@Override
	public void toStringEnd(JSONObjectFixed json) {
	}

}
