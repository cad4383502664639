/*
 * Implements a scene button: a long press records the serialized state of a set of target controls
 * into this control's preferences, and a short press replays the stored states while connected.
 * The target set is computed once in createView. It comes from the configured ids looked up in the
 * connection's profile or, when none are configured, from every scene-capable control on the
 * room's pages, and it is sorted by localized label. Recording and playing both read that list, so
 * they need createView to have run. Preferences hold an optional title entry and one "control_" +
 * id entry per recorded control.
 */
package com.dalrovia.droidcontrol.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrovia.aycontrol.R;
import com.dalrovia.connection2.ConnectionState;
import com.dalrovia.droidcontrol.AppSettings;
import com.dalrovia.droidcontrol.ProfilePreferences;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.layout.BaseLayoutVisitor;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.proto.Realm;
import com.dalrovia.droidcontrol.widget.ButtonWidget;
import com.dalrovia.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SceneButtonController extends ConnectedController<SceneButtonConfig>
{
	//--- constants --------------------------------------------------------------------------------

	private static final Logger log = LoggerFactory.getLogger("SceneButtonController");

	//--- items ------------------------------------------------------------------------------------

	private final SharedPreferences preferences;
	/**
	 * Filled by createView and read by recordScene and playScene; null until a view has been
	 * created.
	 */
	private ArrayList<ControlConfig> controls;
	private ButtonWidget button;

	//--- construction -----------------------------------------------------------------------------

	SceneButtonController(Realm connection, SceneButtonConfig config)
	{
		super(connection, config);
		// Per-control preferences for this scene within the connection's profile; the title and
		// mementos are stored here.
		preferences = ProfilePreferences.controlPreferences(connection.getProfile(), config);
	}

	//--- methods ----------------------------------------------------------------------------------

	@Override
	public View createView(final Context context, Resources.Theme theme, RoomLayout roomLayout)
	{
		controls = collectTargetControls(roomLayout);

		button = new ButtonWidget(context);
		button.setText(getTitle());
		final int scale = AppSettings.getActiveFontSize();
		// Scales the widget's default size by the font setting as a percentage; for example, 150
		// turns 16 px into 24 px.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (scale * button.getTextSize()) / 100.f);
		button.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				// Returning true consumes the long press, so the click listener does not also
				// replay the scene.
				recordScene(context);
				return true;
			}
		});
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playScene();
			}
		});
		button.setFocusable(true);

		return button;
	}

	//--- collection of controls -------------------------------------------------------------------

	private ArrayList<ControlConfig> collectTargetControls(RoomLayout roomLayout)
	{
		final ArrayList<ControlConfig> result = new ArrayList<ControlConfig>();
		// With no configured ids, the scene covers every scene-capable control on the room's
		// pages.
		if(config.getTargetControlIds().isEmpty())
		{
			// Use a helper visitor to collect the scene capable controls from the pages.
			BaseLayoutVisitor visitor = new BaseLayoutVisitor()
			{
				private final HashSet<String> seenIds = new HashSet<String>();

				@Override
				public Void visit(ControlComponent c)
				{
					return addIfSceneCapable(c);
				}
				public Void addIfSceneCapable(ControlComponent c)
				{
					final ControlConfig control = c.getControl();
					// seenIds.add returns false for an id already collected, so a control placed
					// on several pages is added once.
					if(control.isSceneCapable() && seenIds.add(control.getId()))
						result.add(control);
					return null;
				}
			};

			for(PageComponent page : roomLayout.getItems())
			{
				page.accept(visitor);
			}
		}
		else
		{
			for(String controlId : config.getTargetControlIds())
			{
				// Configured ids are taken in order without deduplication; an id not found in the
				// profile is silently dropped.
				ControlConfig control = findControl(controlId);
				if(control != null)
				{
					result.add(control);
				}
			}
		}

		// Sort the collected controls by label.
		Collections.sort(result, new Comparator()
		{
			@Override
			public int compare(Object lhs, Object rhs)
			{
				return compareByLabel((ControlConfig)lhs, (ControlConfig)rhs);
			}
			public int compareByLabel(ControlConfig lhs, ControlConfig rhs)
			{
				// Labels are compared with String.compareTo, which is case-sensitive, so "Zone"
				// sorts before "alarm". This order is the one the record dialog lists and
				// playScene replays.
				return lhs.getLabel().getLocalized().compareTo(rhs.getLabel().getLocalized());
			}
		});

		return result;
	}

	private ControlConfig findControl(String controlId)
	{
		// Returns null both when no profile is loaded and when the id matches no control.
		if(connection.getProfile() != null)
		{
			for(ControlConfig control : connection.getProfile().getControls())
			{
				if(control.getId().equals(controlId))
				{
					return control;
				}
			}
		}

		return null;
	}

	//--- title ------------------------------------------------------------------------------------

	private String getTitle()
	{
		// A title saved by an earlier recording replaces the configured label; otherwise the
		// resolved label is shown.
		return preferences.getString("title", resolveLabel(config.getLabel()).getLocalized());
	}

	//--- scene handling ---------------------------------------------------------------------------

	private void recordScene(Context context)
	{
		// Create a memento for each scene-capable control and associate it with the labels.
		final ArrayList<String> controlLabels = new ArrayList<String>();
		final HashMap<String, String> mementos = new HashMap<String, String>();
		for(ControlConfig control : controls)
		{
			String controlId = control.getId();
			String controlLabel = control.getLabel().getLocalized();

			// A null memento means the control has nothing to record; it is logged and left out of
			// both the dialog list and the saved scene.
			String memento = connection.getControlState(control).serialize();
			if(memento != null)
			{
				controlLabels.add(controlLabel);
				mementos.put(controlId, memento);
			}
			else
			{
				log.info("Control {} did not return a valid memento", control);
			}
		}

		// If there are valid mementos, open a dialog asking for recording.
		if(!mementos.isEmpty())
		{
			// Create the main recorder dialog.
			View view = View.inflate(context, R.layout.dialog_record_scene, null);
			((TextView)view.findViewById(R.id.recorded_scene_message)).setText(buildRecordMessage(context, controlLabels));
			final EditText titleField = (EditText)view.findViewById(R.id.recorded_scene_title);
			titleField.setText(getTitle());
			titleField.selectAll();

			new AlertDialog.Builder(context).setView(view)
				.setIcon(R.drawable.icon_info)
				.setTitle(R.string.record_scene_dialog_title)
				.setPositiveButton(R.string.record_scene_button_record, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The typed title is trimmed, and the button text is refreshed only if the
						// commit succeeded.
						if(saveScene(titleField.getText().toString().trim(), mementos))
							button.setText(getTitle());
					}
				})
				.setNegativeButton(R.string.record_scene_button_cancel, null)
				.show();
		}
		else
		{
			// No control produced a memento, so nothing is saved and no dialog opens.
			UiUtils.showToast(context, R.string.could_not_record_scene, Toast.LENGTH_SHORT);
		}
	}

	private String buildRecordMessage(Context context, ArrayList<String> controlLabels)
	{
		// Format the list of controls how we like it.
		StringBuilder labels = new StringBuilder();
		for(String label : controlLabels)
		{
			if(labels.length() > 0)
				labels.append('\n');
			// Each label becomes an indented bullet line; for example, Lamp and Fan give "   •
			// Lamp" and "   • Fan" joined by a newline, which fills the dialog message.
			labels.append("   \u2022 ").append(label);
		}

		return context.getResources().getString(R.string.record_scene_dialog_message, labels.toString());
	}

	private boolean saveScene(String title, HashMap<String, String> mementos)
	{
		// The title, the removals and the new mementos all go through this one editor and reach
		// storage together at commit.
		SharedPreferences.Editor editor = preferences.edit();

		// Store the title in the preferences.
		if(title.isEmpty())
			editor.remove("title");
		else
			editor.putString("title", title);

		// Remove all previously stored control mementos.
		for(String key : preferences.getAll().keySet())
		{
			// Every stored control memento is dropped, so a control recorded earlier but absent
			// from this recording is no longer replayed.
			if(key.startsWith("control_"))
				editor.remove(key);
		}

		// Add all current mementos to the preferences.
		for(Map.Entry<String, String> entry : mementos.entrySet())
		{
			// Keys use the control id rather than its label, so the stored entry does not depend
			// on the label text.
			editor.putString("control_" + entry.getKey(), entry.getValue());
		}

		// Keep track of success.
		return editor.commit();
	}

	private void playScene()
	{
		// Without a live connection the scene is not applied at all; only a warning is logged.
		if(!isConnected())
		{
			log.warn("No connection, scene can't be played!");
			return;
		}

		// Iterate over all scene controls to apply the scene.
		for(ControlConfig control : controls)
		{
			String id = control.getId();
			String label = control.getLabel().getLocalized();
			// Controls are replayed in sorted order. If a key is missing, that control is skipped
			// and the remaining controls are still applied.
			String key = "control_" + id;

			// If there is no memento stored for this control, it was left out of the recording. Skip it.
			if(!preferences.contains(key))
				continue;

			// Retrieve the state associated with the control.
			ControlState state = connection.getControlState(control);

			// If there is a memento, apply it and then refresh the state.
			String memento = preferences.getString(key, null);
			if(memento != null)
			{
				try
				{
					state.deserialize(memento);
					state.reloadAll();
				}
				catch(RuntimeException e)
				{
					// A RuntimeException from one control is logged with its label and id, and the
					// loop moves on to the next control.
					log.warn("Error playing {} ({})", label, id, e);
				}
			}
		}
	}

	private boolean isConnected()
	{
		// Only the CONNECTED state counts; any other connection state blocks playback.
		return connection.getConnectionState() == ConnectionState.CONNECTED;
	}
}
