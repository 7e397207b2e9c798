/*
 * Activity that keeps the inherited fragment setup and adds a setLoading hook whose body is empty.
 */
package com.lorrazo.maps.nmap;

import android.os.Bundle;

import com.lorrazo.fragment.CtFragmentActivity;

public class NmapMapActivity extends CtFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setLoading(boolean flag){
	}
	
}
