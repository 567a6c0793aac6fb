/*
 * Describes a bundle of tile sets: its identifiers, name, description, bought flag, and the path
 * and name of each package it contains. loadPackages fills these fields from an XML file under the
 * bundles folder of external storage, passing each start tag to startTag. The package lists can
 * also grow through addPackage and addPackageName, or be replaced through their setters. Bundles
 * order by bundleId.
 */
package com.telnono.talkcards.core.actors;

import android.os.Environment;
import android.util.Log;

import com.telnono.talkcards.core.TalkmemoryCore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TilesSetBundle implements Comparable<TilesSetBundle> {
	
	private static final String TAG = TilesSetBundle.class.getSimpleName();
	
	private Integer id;
	
	private String bundleId;
	
	private String name;
	
	private String description;
	
	private boolean bought;
	
	/**
	 * Paths of the bundle's packages. When both lists are filled by startTag, index i here and in
	 * packagesName refers to the same package.
	 */
	private ArrayList<String> packagesSrc ;
	
	private ArrayList<String> packagesName ;
	
	private ArrayList<TilesSet> tilesSet;
	
	public TilesSetBundle() {
		super();
		bought = false;
		packagesSrc = new ArrayList<String>();
		packagesName = new ArrayList<String>();
		this.tilesSet = new ArrayList<TilesSet>();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isBought() {
		return bought;
	}

	public void setBought(boolean bought) {
		this.bought = bought;
	}

	public void addPackage(String packageId) {
		packagesSrc.add(packageId);
	}
	
	public void addPackageName(String packageName) {
		packagesName.add(packageName);
	}

	public ArrayList<String> getPackagesSrc() {
		return packagesSrc;
	}
	
	public void setPackagesSrc(ArrayList<String> packagesSrc) {
		this.packagesSrc = packagesSrc;
	}

	public ArrayList<String> getPackagesName() {
		return packagesName;
	}
	
	public void setPackagesName(ArrayList<String> packagesName) {
		this.packagesName = packagesName;
	}
	
	public ArrayList<TilesSet> getTilesSet() {
		return tilesSet;
	}

	public void setTilesSet(ArrayList<TilesSet> tilesSet) {
		this.tilesSet = tilesSet;
	}
	
	public void loadPackages(String pathToXML) {
		 // The path is resolved under the bundles folder on external storage. The file is closed
		 // when the parsing ends, or fails.
		 try (InputStream instream = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + TalkmemoryCore.PATH_TO_BUNDLES + "/" + pathToXML)) {
			 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			 factory.setNamespaceAware(true);
			 XmlPullParser xpp = factory.newPullParser();
			 xpp.setInput(instream, "UTF-8");
			
			 int eventType = xpp.getEventType();
		     
			 // Only start tags are handled; the loop steps over text and end tags.
			 while(eventType != XmlPullParser.END_DOCUMENT) {
		      	 if(eventType == XmlPullParser.START_TAG) {
		             startTag(xpp);
		         }
		            
		         eventType = xpp.next();
		     }
		 } catch (Exception e) {
			// Errors are logged and not rethrown. Fields read before the failure stay set, and the
			// rest keep their earlier values.
			Log.e(TAG,"Exception parsing the package bundle: " + pathToXML, e);
		 }
	}
	
	private void  startTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
	    String tagName = xpp.getName();
	    // After this step the parser sits on the element's text, which the name, description and
	    // bundleid branches read.
	    xpp.next();
	    // Both lists are appended in the same step, so they grow together.
	    if (tagName.equals("package")){
	        packagesSrc.add(xpp.getAttributeValue(null, "path"));
	        packagesName.add(xpp.getAttributeValue(null, "name"));
	    } else if (tagName.equals("name")) {
	    	name = xpp.getText();
	    } else if (tagName.equals("description")) {
	    	description = xpp.getText();
	    } else if (tagName.equals("bundleid")) {
	    	bundleId = xpp.getText();
	    } 
	}

	@Override
	public int compareTo(TilesSetBundle another) {
		// Orders bundles lexicographically by bundleId, which comes from the bundleid element or
		// from setBundleId.
		return bundleId.compareTo(another.getBundleId());
	}
	
	@Override
	public String toString() {
		// packagesName and tilesSet are left out of the text.
		return "TilesSetBundle [id=" + id + ", bundleId=" + bundleId + ", name=" + name + ", description=" + description
				+ ", bought=" + bought + ", packagesSrc=" + packagesSrc + "]";
	}
}
