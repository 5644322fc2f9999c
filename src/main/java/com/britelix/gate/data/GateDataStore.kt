package com.britelix.gate.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one preferences store (gate state, history, plan, blocked apps, scale). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "britelix_gate")
