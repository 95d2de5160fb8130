/*
 * Shows a server photo list as rows of equal-height thumbnails scaled to fill the screen width,
 * with a left sliding menu and a right color grid that filter the list. GetPhotoListTask fetches
 * one page, listBind parses it, and collage cuts the photos into full rows (alllist) and carries
 * photos left over (tmplist) to the next page. Pull-up at the list end fetches the next page,
 * while refresh starts again at page 1. Filters and settings live in static fields of
 * PhotoChinaApp, which this screen reads and writes. The options menu also switches between
 * logged-in and logged-out states and asks before logging out.
 */
package com.lornerex.photochina2013;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoListActivity extends SlidingListActivity {
	
	/**
	 * Built over alllist on the first load or a refresh, so later pages only need
	 * notifyDataSetChanged.
	 */
	private PhotoListAdapter listAdapter;
	
	SlidingMenu sm;
		
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Finished rows: each inner list holds the photos of one screen-wide row, with "width" and
	 * "height" already scaled for display.
	 */
	ArrayList<ArrayList<Map<String,Object>>> alllist=new ArrayList<ArrayList<Map<String,Object>>>();
	/**
	 * Photos of the last page that did not complete a row; listBind puts them in front of the next
	 * page's photos.
	 */
	ArrayList<Map<String,Object>> tmplist=new ArrayList<Map<String,Object>>();
	/**
	 * Working list that collage cuts into rows; refilled by listBind and recollage before each
	 * collage call.
	 */
	ArrayList<Map<String,Object>> curlist=new ArrayList<Map<String,Object>>();
	
	/**
	 * Back-press state shared with the TimerTask below; isExit is true while a second Back press
	 * would close the screen.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	/**
	 * Set when a page fails to parse; showFinish shows the error toast once and clears it.
	 */
	private static Boolean haserror = false;
	
	private MenuAdapter mAdapter;
	private ColorMenuAdapter cmAdapter;
	
	/**
	 * pull is 0 when the next listBind must build a new adapter (first load or refresh) and 1 for
	 * a pulled page; page is the next page number to request, starting at 1.
	 */
	private int pull=0,page=1;
	
	private Menu menu;
	
	/**
	 * True once a page came back with fewer than 30 photos, which disables pulling and flushes
	 * leftovers as a final row.
	 */
	Boolean finish=false;
	
    private void initSlidingMenu() {

    	setBehindContentView(R.layout.pclist);
    	sm = getSlidingMenu();
    	
    	// LEFT_RIGHT gives a left menu (pclist, filtered by pc) and a secondary right menu
    	// (colorgrid, filtered by mc).
    	sm.setMode(SlidingMenu.LEFT_RIGHT);
    	sm.setShadowWidth(50);
    	sm.setBehindOffset(80);
    	sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    	sm.setShadowDrawable(R.drawable.shadow);
        sm.setFadeDegree(0.35f);
    	
    	sm.setSecondaryMenu(R.layout.colorgrid);
        sm.setSecondaryShadowDrawable(R.drawable.shadowright);

    	ListView alv=(ListView) sm.findViewById(R.id.pc);
    	mAdapter =new MenuAdapter(this,R.layout.pcitem,PhotoChinaApp.pcList);
    	alv.setAdapter(mAdapter);
    	alv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen pcid becomes the global filter; refresh then reloads from page 1 so
				// old pages with the previous filter are dropped.
				PhotoChinaApp.pc=Integer.parseInt(PhotoChinaApp.pcList.get(position).get("pcid").toString());
				mAdapter.setSelected(position);
				mAdapter.notifyDataSetInvalidated();
				toggle();
				refresh();
			}
		});
    	
    	GridView agv=(GridView) sm.findViewById(R.id.mc);
    	cmAdapter =new ColorMenuAdapter(this,R.layout.coloritem,PhotoChinaApp.mcList);
    	agv.setAdapter(cmAdapter);
    	agv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same flow as the left menu, but for the mcid filter read from the color grid.
				PhotoChinaApp.mc=Integer.parseInt(PhotoChinaApp.mcList.get(position).get("mcid").toString());
				cmAdapter.setSelected(position);
				cmAdapter.notifyDataSetInvalidated();
				toggle();
				refresh();
			}
    	});
    	
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    }
	
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

    	boolean handled=true;
    	switch (item.getItemId()) {
    		// The action bar home icon opens or closes the sliding menu, as enabled by
    		// setDisplayHomeAsUpEnabled above.
    		case android.R.id.home:
    			toggle();
    			break;
    		default:
    			handled=super.onMenuItemSelected(featureId, item);
    	}
    	
    	return handled;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		initSlidingMenu();
		
		if(PhotoChinaApp.uid>0) {
			getSupportActionBar().setSubtitle(String.format(getResources().getString(R.string.subtitle), PhotoChinaApp.username));
		}
		
		mPullRefreshListView=(PullToRefreshListView) this.findViewById(R.id.pull_refresh_list);
		// Only pulling from the end is used, to load the next page; showFinish changes this mode
		// later.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// Marks the fetch as an appended page so listBind keeps the current adapter and
            	// ends the pull animation.
            	pull=1;
            	new GetPhotoListTask().execute();
            }
            
        });
	
		isExit=false;
		
		// Settings are read before getlist, because the fetch uses style, order, height and margin
		// from PhotoChinaApp.
		PhotoChinaApp.getInstance().getconfig();
	
		// Filters start at 0 on each creation of this screen, whatever was chosen before.
		PhotoChinaApp.pc=0;
		PhotoChinaApp.mc=0;
		
		getlist();
	
		// Version and splash-image checks run only on Wi-Fi (isWifi() returning 1).
		if(PhotoChinaApp.getInstance().isWifi()==1) {
			new CheckNewVer().execute();//新版
			new CheckPic().execute();//启动图
		}
	
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) { 
		
		getSupportMenuInflater().inflate(R.menu.photolist, menu);
		
		// Kept for showSubBar, showBar and CheckNewVer, which change items of this menu later.
		this.menu=menu;
		
		if(PhotoChinaApp.uid>0) showSubBar(false);
		
		return super.onCreateOptionsMenu(menu); 
		
	}
	
	@Override 
   public boolean onOptionsItemSelected(MenuItem item) { 
       Intent intent;
       Bundle b;
       switch (item.getItemId()) {
			case R.id.myalbums:
				intent = new Intent(PhotoListActivity.this, AlbumsActivity.class);
				b=new Bundle();
				b.putInt("uid", PhotoChinaApp.uid);
				b.putString("username", PhotoChinaApp.username);
				intent.putExtras(b);
				startActivity(intent);
				break;
			case R.id.login:
			    intent = new Intent(PhotoListActivity.this, LoginActivity.class);
			    startActivityForResult(intent, PhotoChinaApp.ACTIVITY_LOGIN);
			    break;		       
        	// Confirmed logout: the saved uid, name and password are cleared and the menu returns
        	// to its logged-out state, then control falls into the cancel case so showBar(true)
        	// restores the normal bar.
        	case R.id.ok: 
	    		SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				userInfo.edit().putInt("uid", 0).commit();
				userInfo.edit().putString("name", "").commit();
				userInfo.edit().putString("pass", "").commit();
				PhotoChinaApp.uid=0;
				PhotoChinaApp.username="";
				PhotoChinaApp.password="";
				showSubBar(true);
			case R.id.cancel:
				showBar(true);
				break;
			// Logout only asks first: showBar(false) shows ok and cancel and puts the question in
			// the title.
			case R.id.logout: 
        		showBar(false);
        		break;          
        	case R.id.setting:
    	   		intent = new Intent(PhotoListActivity.this, ConfigActivity.class);
    		   	startActivityForResult(intent, PhotoChinaApp.ACTIVITY_CONFIG);
          	    break;
          	case R.id.update:
        	  	intent = new Intent(PhotoListActivity.this, UpdateActivity.class);
	           	startActivity(intent);
        	  	break;
        	case R.id.about: 
		     	intent = new Intent(PhotoListActivity.this, AboutActivity.class);
	          	startActivity(intent);
        	    break;    
        	case R.id.refresh: 
        		refresh();
        	    break;
		    case R.id.quit:
		        finish();
		    	break;		      
       }
       // false is returned for every item, handled or not.
       return false; 
   }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		if(requestCode==PhotoChinaApp.ACTIVITY_CONFIG) {
			PhotoChinaApp.getInstance().getconfig();
			// A new style or order changes what the server returns, so the list is fetched again;
			// a new height or margin only needs the loaded photos cut into rows again.
			if(PhotoChinaApp.old_style!=PhotoChinaApp.style || PhotoChinaApp.old_order!=PhotoChinaApp.order) {
				refresh();
			} else {
				if(PhotoChinaApp.old_height!=PhotoChinaApp.height || PhotoChinaApp.old_margin!=PhotoChinaApp.margin) {
					recollage(PhotoChinaApp.height,PhotoChinaApp.margin);
					listAdapter.notifyDataSetChanged();
				}
			}
			// The current values become the baseline for the next return from the settings screen.
			PhotoChinaApp.old_style=PhotoChinaApp.style;
			PhotoChinaApp.old_order=PhotoChinaApp.order;
			PhotoChinaApp.old_height=PhotoChinaApp.height;
			PhotoChinaApp.old_margin=PhotoChinaApp.margin;
		} else if(requestCode==PhotoChinaApp.ACTIVITY_LOGIN) {
			// Only a change from logged out to logged in updates the bar; showSubBar then records
			// the new uid in old_uid.
			if(PhotoChinaApp.old_uid==0&&PhotoChinaApp.uid>0) {
				getSupportActionBar().setSubtitle(String.format(getResources().getString(R.string.subtitle), PhotoChinaApp.username));
				showSubBar(false);
			}
		} 
		
	}
	
	/**
	 * isnormal true is the logged-out layout (login shown, logout hidden, my albums disabled);
	 * false is the logged-in layout with the user name in the logout title.
	 */
	private void showSubBar(Boolean isnormal) {
		menu.findItem(R.id.login).setVisible(isnormal);
		if(!isnormal) {
			menu.findItem(R.id.logout).setTitle(String.format(getResources().getString(R.string.logout), PhotoChinaApp.username));
		}
		menu.findItem(R.id.logout).setVisible(!isnormal);
		menu.findItem(R.id.myalbums).setEnabled(!isnormal);
		PhotoChinaApp.old_uid=PhotoChinaApp.uid;
	}
	
	/**
	 * isnormal false is the logout-confirmation layout: settings and the overflow menu are hidden,
	 * ok and cancel shown, and the title asks the question; true restores title and subtitle.
	 */
	private void showBar(Boolean isnormal) {
		menu.findItem(R.id.setting).setVisible(isnormal);
		menu.findItem(R.id.menu).setVisible(isnormal);
		menu.findItem(R.id.ok).setVisible(!isnormal);
		menu.findItem(R.id.cancel).setVisible(!isnormal);
		if(isnormal){
		    	setTitle(getResources().getString(R.string.app_name));
			if(PhotoChinaApp.uid>0) {
			    	getSupportActionBar().setSubtitle(String.format(getResources().getString(R.string.subtitle), PhotoChinaApp.username));
		    } else {
			    	getSupportActionBar().setSubtitle(null);
			}
		} else {
		    	getSupportActionBar().setSubtitle(null);
		    	setTitle(String.format(getResources().getString(R.string.logout_tip), PhotoChinaApp.username));
		}
	}
	
	public void getlist() {
		// Fetches at once when the mobile-data warning is turned off or the device is on Wi-Fi;
		// otherwise asks, and declining closes the screen.
		if(PhotoChinaApp.no3gwaring||PhotoChinaApp.getInstance().isWifi()==1) {
			new GetPhotoListTask().execute();
		} else {
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);
			builder.setMessage(R.string.waring3g); 
			builder.setTitle(R.string.waring); 
			builder.setIcon(R.drawable.icon); 
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	                   dialog.dismiss();  
	                   new GetPhotoListTask().execute();
	            }  
	        });  
			builder.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	            	dialog.dismiss();  
	            	PhotoListActivity.this.finish();
	            }  
	        });  
			builder.create().show();
		}
	}
	
	/**
	 * Resets paging and all three lists so the next listBind starts from page 1 and builds a new
	 * adapter with pull at 0.
	 */
	public void refresh(){
		page=1;
		pull = 0;
		curlist.clear();
		tmplist.clear();
		alllist.clear();
		new GetPhotoListTask().execute();
	}
	
	@Override       
	protected void onDestroy() { 
		
		super.onDestroy();
		// The Back-exit timer's thread is ended with the screen.
		tExit.cancel();
		
		// The cache is wiped on exit only when the delcache setting is on; failures are ignored.
		if(PhotoChinaApp.delcache) {
			try {
				trimCache(this);  
			} catch(Exception e) {
			}
		}
		
	}
	
	public static void trimCache(Context context) {  
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Deletes a directory tree depth-first and stops at the first child that cannot be deleted,
	 * returning false; a plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes widthPixels, so the loaded photos are cut into rows again for the new
        // width.
        recollage(PhotoChinaApp.height,PhotoChinaApp.margin);
        listAdapter.notifyDataSetChanged();
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    switch (keyCode) {
	        // The Menu key shows or hides the action bar instead of opening a menu.
	        case KeyEvent.KEYCODE_MENU:
	        	if(getSupportActionBar().isShowing()) {
	        		getSupportActionBar().hide();
	        	} else {
	        		getSupportActionBar().show();
	        	}
	            return false;
	        case KeyEvent.KEYCODE_BACK:
	        	// Back first closes an open sliding menu; otherwise the first press warns and a
	        	// second press finishes.
	        	if(sm.isMenuShowing()) {
	        		sm.toggle();
	        	} else if (isExit == false) {
		            isExit = true;
		            Toast.makeText(this, R.string.quittip, Toast.LENGTH_SHORT).show();
		            if (!hasTask) {
		                // The task clears isExit after 2000 ms, ending the window for the second
		                // press.
		                tExit.schedule(task, 2000);
		            }
		        } else {
		            finish();
		        }
	            return false;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	Timer tExit = new Timer();
	
	TimerTask task = new TimerTask() {
	    
		@Override
	    public void run() {
	        isExit = false;
	        hasTask = true;
	    }
	    
	};

    private void showFinish() {
    	// A last page disables further pulling; otherwise pulling from the end is turned back on.
    	if(finish) {
    		Toast.makeText(this, getResources().getString(R.string.finish), Toast.LENGTH_LONG).show();
    		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
    	} else {
    		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    	}	
    	if(haserror) {
    		haserror=false;
    		Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
    	}
    }
    
    private class GetPhotoListTask extends AsyncTask<String,Void,String> {
    	
    	/**
    	 * Shown for every fetch, including pulled pages, and dismissed after listBind.
    	 */
    	private ProgressDialog Dialog = new ProgressDialog(PhotoListActivity.this);
    	
    	@Override
    	protected void onPreExecute() {
    		Dialog.setMessage(getResources().getString(R.string.inprogress));
            Dialog.show();
    	}

    	@Override
		protected String doInBackground(String... params) {
			String res="";
			try{
				Util util=new Util(PhotoListActivity.this);
				// page is advanced in listBind once the page has arrived, so a failed request is
				// asked for again by the next pull.
				res=util.GetPhotoList(PhotoChinaApp.style,PhotoChinaApp.pc,PhotoChinaApp.mc,
						PhotoChinaApp.order,page,0);
			} catch(Exception e) {
        		Dialog.dismiss();
        		// A cancelled AsyncTask does not call onPostExecute, so listBind and showFinish
        		// are skipped for this request.
        		cancel(true);
        	}
			return res;
		}

    	@Override
        protected void onPostExecute(String resStr) {
			listBind(resStr);
			Dialog.dismiss();
			showFinish();
		}
    	
    }
      
    /**
     * Parses one page of JSON, adds it to leftovers from the previous page, cuts rows with collage
     * and binds or refreshes the list.
     */
    private void listBind(String resStr) {
    	
    	try {
    		// A reply that is no list, as after a failed request, leaves the page and the leftover
    		// photos as they were.
    		if(resStr.equals("null")) resStr="[]";
			JSONArray response = new JSONArray(resStr);
			page++;
    		curlist.clear();
    		curlist.addAll(tmplist);
    		tmplist.clear();
			// A page size of 30 is what the check expects; a shorter page means the server has no
			// more photos.
			if(response.length()<30) {
	    		finish=true;
	    	} else {
	    		finish=false;
	    	}
			for (int i = 0; i < response.length(); i++) {
				JSONObject item = response.getJSONObject(i);
				Map<String,Object> map=new HashMap<String,Object>();
				// getInt and getString throw on a missing field, which sends the whole page to the
				// catch block and haserror.
				map.put("photoid", item.getInt("photoid"));
				map.put("photogroupid", item.getInt("photogroupid"));
				map.put("userid", item.getInt("userid"));
				map.put("width", item.getInt("thumb_width"));
				map.put("height", item.getInt("thumb_height"));
				map.put("views", item.getInt("views"));
				map.put("uploads", item.getInt("uploads"));
				map.put("sumscore", item.getInt("sumscore"));
				map.put("replycount", item.getInt("replycount"));
				map.put("dateline", item.getInt("dateline"));
				map.put("award", item.getInt("award"));
				map.put("title", item.getString("title"));
				map.put("username", item.getString("username"));
				map.put("uploaddir", item.getString("uploaddir"));
				map.put("uploadfile", item.getString("uploadfile"));
				map.put("photoclass", item.getString("photoclass"));
				map.put("bodyfactory", item.getString("bodyfactory"));
				map.put("lenfactory", item.getString("lenfactory"));
				map.put("filmfactory", item.getString("filmfactory"));
				curlist.add(map);
			}
			// Rows are added to alllist, which the adapter already holds, so notifying is enough
			// for pulled pages.
			collage(PhotoChinaApp.height,PhotoChinaApp.margin);
			if(pull==0) {
				listAdapter = new PhotoListAdapter(PhotoListActivity.this,R.layout.photoitem,alllist,false);
				mPullRefreshListView.getRefreshableView().setAdapter(listAdapter);
			} else {
				listAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
          } catch (Exception e) {
        	  	haserror=true;
				mPullRefreshListView.onRefreshComplete();
          }
    	  
    }
    
    @Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
    
	//拼布算法
	private void collage(int height,int margin) {
		//pic[width,height]
		int[][] wh=new int[2][curlist.size()];
		for(int i=0;i<curlist.size();i++) {
			wh[1][i]=height;
			// height*width is multiplied as int before the division by double.
			wh[0][i]=(int) Math.ceil(height*((Integer) curlist.get(i).get("width")).intValue()/(double) ((Integer) curlist.get(i).get("height")).intValue());
		}
		
		DisplayMetrics dMetrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		int width=dMetrics.widthPixels;
		
		double curwidth=0;
		
		int begin=0;
		
		// Photos are summed with margin until the row passes the screen width; that row is then
		// scaled down so it fits. With width 720, margin 10 and three 300-wide photos: 300+10,
		// 610+10, 920 > 720, so newheight = ceil(720*200/920) = 157 and each width becomes
		// ceil(157*300/200) = 236.
		for(int i=0;i<curlist.size();i++) {
			curwidth+=wh[0][i];
			if(curwidth>width) {
				ArrayList<Map<String,Object>> alist=new ArrayList<Map<String,Object>>();
				// Including the photo that overflowed makes the row always shrink, never stretch.
				int newheight=(int) Math.ceil(width*height/curwidth);
				for(int j=begin;j<=i;j++) {
					Map<String,Object> map=new HashMap<String,Object>();
					map.putAll(curlist.get(j));
					map.put("height",newheight);
					map.put("width",(int)Math.ceil(newheight*((Integer) curlist.get(j).get("width")).intValue()/(double) ((Integer) curlist.get(j).get("height")).intValue()));
					alist.add(map);
				}
				begin=i+1;
				// Resetting to 0 also skips the margin below, so a new row starts without a
				// leading gap.
				curwidth=0;
				alllist.add(alist);
			}
			if(curwidth!=0) {
				curwidth+=margin;
			}
		}
		
		// Photos that did not fill a row are held in tmplist and placed in front of the next
		// page's photos in listBind. After the last page they make a row of their own at the
		// given height.
		if(finish) {
			ArrayList<Map<String,Object>> alist=new ArrayList<Map<String,Object>>();
			for(int i=begin;i<curlist.size();i++) {
				Map<String,Object> map=new HashMap<String,Object>();
				map.putAll(curlist.get(i));
				map.put("height",height);
				map.put("width",wh[0][i]);
				alist.add(map);
			}
			alllist.add(alist);
		} else {
			for(int i=begin;i<curlist.size();i++) {
				tmplist.add(curlist.get(i));
			}
		}
		
	}
	
	/**
	 * Flattens the finished rows and leftovers back into curlist in display order and runs collage
	 * again; the aspect ratio now comes from the sizes already stored in each row's maps.
	 */
	private void recollage(int height,int margin) {
		curlist.clear();
		for(int i=0;i<alllist.size();i++) {
			curlist.addAll(alllist.get(i));
		}
		curlist.addAll(tmplist);
		alllist.clear();
		tmplist.clear();
		collage(height,margin);
	}
	    
    private class CheckNewVer extends AsyncTask<String,Void,String> {
    	
		@Override
		protected String doInBackground(String... params) {
				String res = "";
			try {
				Util util = new Util(PhotoChinaApp.getInstance());
				res = util.hasNewVer();
			} catch (Exception e) {
				res=e.getMessage();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// "1" marks the overflow menu and the update item with a new-version hint; any other
			// result, including an exception message, changes nothing.
			if ("1".equals(result)) {//有新版本
				menu.findItem(R.id.menu).setIcon(R.drawable.newver);
				menu.findItem(R.id.update).setTitle(R.string.newver);
			} else if("0".equals(result)) {//已是最新版
			}
		}
	}
	
    private class CheckPic extends AsyncTask<String,Void,String> {

		@Override
		protected String doInBackground(String... params) {
				String res = "";
			try {
				Util util = new Util(PhotoChinaApp.getInstance());
				res = util.hasPis();
			} catch (Exception e) {
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// A URL reply is saved as the splash address, "no" clears it, and any other reply,
			// such as the empty string after an exception, keeps the stored value.
			if (result.startsWith("http")) {//有启动图地址
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				userInfo.edit().putString("splashurl", result).commit();
				PhotoChinaApp.splashurl=result;
			} else if(result.equals("no")) {//无启动图
				SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
				userInfo.edit().putString("splashurl", "").commit();
				PhotoChinaApp.splashurl="";
			}
		}
	}

}
