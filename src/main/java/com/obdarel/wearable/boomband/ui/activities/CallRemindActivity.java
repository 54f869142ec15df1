/*
 * Lets the user choose whether calls remind for every caller or only for a list of up to five
 * contacts, and keeps both the choice and the list in AlarmPreference. Each listed contact is
 * stored as one string that joins the trimmed name and number, and that same string names the
 * contact's thumbnail file in the app's files directory. Picking goes out through a system contact
 * picker and comes back in onActivityResult, which stores the thumbnail, saves the set in the
 * background and adds a row. Deleting a row removes its id from the stored set and the row from
 * the list. The add button is disabled while the picker is open and is turned back on at every
 * exit from onActivityResult.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.boomband.R;
import com.obdarel.wearable.boomband.preference.AlarmPreference;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//来电提醒
public class CallRemindActivity extends FragmentActivity{

	
	private static final String TAG = "CallReminder";
	public static final String SHOW_BACK_KEY = "show_back_key";
	
	private RadioGroup mRadioGroup;
	private Button mAddContactButton;
	private LinearLayout mListContainer;
	private LayoutInflater mInflater;
	private LinearLayout mOnlyInTheListArea;
	
	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	private static final int PICK_CONTACT = 1;
	
	private ImageButton mBackButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_remind);
		mInflater = LayoutInflater.from(this);
		mBackButton = (ImageButton)findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    finish();                        		
			}
		});
		if (this.getIntent().getBooleanExtra(SHOW_BACK_KEY, false)) {
          mBackButton.setVisibility(View.VISIBLE);			
		} else {
		  mBackButton.setVisibility(View.INVISIBLE);	
		}
		mRadioGroup = (RadioGroup)findViewById(R.id.incoming_call_remind_group);
		// The listener uses mOnlyInTheListArea and mAddContactButton, which are assigned below; it
		// runs only on later selection changes, such as onResume's check(), by which time both are
		// set.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				AlarmPreference pref = AlarmPreference.getInstance(CallRemindActivity.this);
				switch(checkedId) {
				case R.id.all_incoming_call:
					mOnlyInTheListArea.setEnabled(false);
					pref.setCallRemindAll(true);
					mAddContactButton.setVisibility(View.INVISIBLE);
					break;
				case R.id.only_in_the_list_incoming_call:
					mOnlyInTheListArea.setEnabled(true);
					pref.setCallRemindAll(false);
					mAddContactButton.setVisibility(View.VISIBLE);
					break;
			    default:
			    	break;	
				}
			}
		});
		mOnlyInTheListArea = (LinearLayout)findViewById(R.id.only_in_the_list_area);
        mListContainer = (LinearLayout)findViewById(R.id.calling_alarm_list);
        mAddContactButton = (Button)findViewById(R.id.add_calling_alarm_contact);
        mAddContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmPreference pref = AlarmPreference.getInstance(CallRemindActivity.this);
				HashSet<String> al = (HashSet<String>) pref.getContactIDs();
				// The picker opens when no set is stored yet; onActivityResult checks the same
				// five-entry cap again.
				if (al != null && al.size() == 5) {
					Toast.makeText(CallRemindActivity.this, R.string.str_vip_list_limit, Toast.LENGTH_SHORT).show();
				} else {
					//避免重复点击
					mAddContactButton.setEnabled(false);
					Intent i = new Intent(Intent.ACTION_PICK);
					i.setData(ContactsContract.Contacts.CONTENT_URI);
					i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
					startActivityForResult(i, PICK_CONTACT);
				}
			}
		});
        // Rebuilds one row per stored id, splitting each id back into the name and number it was
        // made from.
        AlarmPreference pref = AlarmPreference.getInstance(this);
		HashSet<String> al = (HashSet<String>) pref.getContactIDs();
		if (al != null) {
			Iterator<String> it = al.iterator();
			int c = 0;
		    while(it.hasNext()) {
		    	String id = it.next();
		    	String name = getNamePhonePair(id).first;
		    	String phone = getNamePhonePair(id).second;
		    	addItemToContainer(id, name, phone);
		    	c++;
		    }
		}
	}
	
	/**
	 * Inflates one row for a contact id, with the id kept as the delete icon's tag. Delete removes
	 * the row at once while the stored set is updated off the UI thread. The avatar is decoded in
	 * the background from the file named by the id, and falls back to a plain background when no
	 * file exists.
	 */
	private void addItemToContainer(String uriStr, String name, String phone) {
		final View v = mInflater.inflate(R.layout.calling_alarm_contact_item, null, false);
		TextView contactName = (TextView)v.findViewById(R.id.contact_name);
        TextView contactPhone = (TextView)v.findViewById(R.id.contact_phone_num);
        final ImageView delView = (ImageView)v.findViewById(R.id.del_contact);
        final ImageView avatarView = (ImageView)v.findViewById(R.id.contact_avatar);
        delView.setTag(uriStr);
        contactName.setText(name);
        contactPhone.setText(phone);
        delView.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				view.setEnabled(false);
				final String uriStr = (String)view.getTag();
			    new AsyncTask<String, Void, Void>() {

					@Override
		        	protected Void doInBackground(String... params) {
		        		AlarmPreference pref = AlarmPreference.getInstance(CallRemindActivity.this);
		    			// removeContact reads the current set, drops this id and hands the set
		    			// back to be stored.
		    			pref.setContactIDs(removeContact(params[0]));
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {	
						super.onPostExecute(result);
					}
				}.execute(uriStr);
			    mListContainer.removeView(v);
			}
		});
        // The file name is the id itself, as written by storeThumbnail.
        File f = new File(getFilesDir(), uriStr);
        if (f.exists()) {
        	AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(String... params) {
					return BitmapFactory.decodeFile(new File(getFilesDir(), params[0]).getAbsolutePath());
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					if (result != null) {
						avatarView.setImageBitmap(result);
					}
				}
			};
			task.execute(uriStr);
        } else {
        	avatarView.setBackgroundResource(R.drawable.avata_bg);
        }
        mListContainer.addView(v);
	}
	
	private String generateSimId(String name, String phone) {
		return new StringBuilder().append("@name_").append(name.trim()).append("@number_").append(phone.trim()).toString();
	}
	
	private Pair<String, String> getNamePhonePair(String namePhonePair) {
		String name = namePhonePair.substring("@name_".length(), namePhonePair.indexOf("@number_"));
		String phone = namePhonePair.substring(namePhonePair.indexOf("@number_") + "@number_".length(), namePhonePair.length());
		return new Pair<String, String>(name.trim(), phone.trim());
	}
	
	/**
	 * Returns the same set it fetched, or null when none is stored; an id not in the set leaves it
	 * unchanged.
	 */
	private Set<String> removeContact(String uriStr) {
		AlarmPreference pref = AlarmPreference.getInstance(this);
		HashSet<String> al = (HashSet<String>) pref.getContactIDs();
		if (al != null && al.contains(uriStr)) {
			al.remove(uriStr);
		}
		return al;
	}
	
	/**
	 * Copies the thumbnail behind thumbUri into a temporary ".thumbnail" file and then renames it
	 * to the contact id, the name addItemToContainer looks up. It runs on the calling thread.
	 */
	private void storeThumbnail(String thumbUri, String simId) {
		
		AssetFileDescriptor fd = null;
		try {
			Uri uri = Uri.parse(thumbUri);
			fd = getContentResolver().openAssetFileDescriptor(uri, "r");
			FileDescriptor fs = fd.getFileDescriptor();
			if (fs != null) {
				FileInputStream fis = new FileInputStream(fs);
				FileOutputStream fos = openFileOutput(".thumbnail", Context.MODE_PRIVATE);
				int readin = 0;
				int offset = 0;
				byte[] bufs = new byte[4096];
				try {
					// until the end, as a read may return less than a full buffer before it
					while ((readin = fis.read(bufs, offset, bufs.length)) != -1) {
						fos.write(bufs, 0, readin);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}	
			// Renaming to the id is what links the file to its contact.
			File f  = new File(getFilesDir(), ".thumbnail");
			File f2 = new File(getFilesDir(), simId);
			f.renameTo(f2);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fd != null) {
				  fd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri == null) {
				mAddContactButton.setEnabled(true);
				return;
			}
            // Reads the picked row's display name, number and thumbnail URI; a row with no data
            // skips straight to re-enabling the button.
            Cursor c = managedQuery(uri, null, null, null, null);
            if (c.moveToFirst()) {
            	String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            	String phone = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
            	// The id depends only on the trimmed name and number, so picking the same name and
            	// number twice yields an id already in the set.
            	String simId = generateSimId(name, phone);
                String thumbUri = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                AlarmPreference pref = AlarmPreference.getInstance(CallRemindActivity.this);
                HashSet<String> al = (HashSet<String>) pref.getContactIDs();
                if (al == null) {
                	al = new HashSet<String>();
                }
                // Adds only a new id while fewer than five are stored. The return skips the
                // re-enable below, because the save task's onPostExecute turns the button back on
                // once the set is written.
                if (!al.contains(simId) && al.size() < 5) {
                	al.add(simId);
                	if (thumbUri != null) {
                	  storeThumbnail(thumbUri, simId);
                	}
                	new AsyncTask<HashSet<String>, Void, Void>() {

						@Override
						protected Void doInBackground(HashSet<String>... params) {
							AlarmPreference pref = AlarmPreference.getInstance(CallRemindActivity.this);
							pref.setContactIDs(params[0]);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							CallRemindActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
                                     mAddContactButton.setEnabled(true);									
								}
							});
						}
					}.execute(al);               	
                	addItemToContainer(simId, name, phone);
                	return;
                } else if (al.contains(simId)) {
                	Toast.makeText(CallRemindActivity.this, R.string.str_added_vip_contact, Toast.LENGTH_SHORT).show();
                } else if (al.size() == 5) {
                	Toast.makeText(CallRemindActivity.this, R.string.str_vip_list_limit, Toast.LENGTH_SHORT).show();
                }
            }
            // Reached when there is no row, or after a duplicate or limit message.
            mAddContactButton.setEnabled(true);
		} else {
			// Covers a cancelled pick or any other request, so the button never stays disabled.
			mAddContactButton.setEnabled(true);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);		
		// Applies the new intent's extra the same way onCreate applies the starting one.
		if (intent.getBooleanExtra(SHOW_BACK_KEY, false)) {
          mBackButton.setVisibility(View.VISIBLE);			
		} else {
		  mBackButton.setVisibility(View.INVISIBLE);	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AlarmPreference pref = AlarmPreference.getInstance(this);
		// Restores the saved choice and sets the add button's visibility directly, since check()
		// does not call the listener when that button is already checked.
		if (pref.getCallRemindAll()) {
			 mRadioGroup.check(R.id.all_incoming_call);
			 mAddContactButton.setVisibility(View.INVISIBLE);
		} else {
			 mRadioGroup.check(R.id.only_in_the_list_incoming_call);
			 mAddContactButton.setVisibility(View.VISIBLE);
		}
	}
}
