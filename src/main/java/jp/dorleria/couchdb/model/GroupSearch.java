/*
 * Holds a single group search name, set through the constructor or setter.
 */
package jp.dorleria.couchdb.model;

public class GroupSearch{

	private String mName;
	
	public GroupSearch(String name){
		mName = name;
	}
	public GroupSearch(){
	}
	
	public String getName(){
		return mName;
	}
	
	public void setName(String name){
		mName = name;
	}
}
