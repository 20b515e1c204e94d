package com.renrafen.app.altocontrolmovil;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class Parametros extends TabActivity implements TabHost.OnTabChangeListener{

	private TabHost mTabHost; 
	private String lastTabID;

	public static Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
		}
	};

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTabHost = this.getTabHost();

		// Each tab hosts its own activity. The tag given to newTabSpec is what setCurrentTabByTag
		// and getCurrentTabTag use, so renaming "General" here also means changing the selection
		// below.
		mTabHost.addTab(mTabHost.newTabSpec("General")
				.setIndicator("General")
				.setContent(new Intent(this,Parametros_General.class)));
		
		mTabHost.addTab(mTabHost.newTabSpec("Impresión")
				.setIndicator("Impresión")
				.setContent(new Intent(this,Parametros_Impresion.class)));

		mTabHost.addTab(mTabHost.newTabSpec("Termico")
				.setIndicator("Termico")
				.setContent(new Intent(this,Parametros_Termico.class)));

		// Constantes.version is "Movil", so NoEstoyEnPDV is always true and the POS tab is always added.
		boolean NoEstoyEnPDV = !Constantes.version.equalsIgnoreCase("Caja");
		if (NoEstoyEnPDV) {
		mTabHost.addTab(mTabHost.newTabSpec("POS")
				.setIndicator("POS")
				.setContent(new Intent(this,Parametros_ConfiguracionPOS.class)));
		}

		// Inicio la primer pestana
		mTabHost.setCurrentTabByTag("General");

		// Cuando se cambia de pestana.
		mTabHost.setOnTabChangedListener(this);

		// Read after the selection above, so this holds "General".
		lastTabID=mTabHost.getCurrentTabTag();
		TabWidget tabWidget = mTabHost.getTabWidget();
		// Sizes every tab indicator to its own text and allows two-line titles at 14 sp. Children
		// with no title view are skipped.
		for (int i=0 ; i<tabWidget.getChildCount() ; ++i) {
			View v = tabWidget.getChildAt(i);
			v.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			v.requestLayout();

			// Look for the title view to ensure this is an indicator and not a divider.
			TextView tv = (TextView)v.findViewById(android.R.id.title);
			if(tv==null) {
				continue;
			}

			tv.setSingleLine(false);
			tv.setEllipsize(null);
			tv.setMaxLines(2);
			tv.setTextSize(14);
		}
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	@Override
	public void onTabChanged(String arg0) {
	}
}
