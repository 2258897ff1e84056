package com.cyrinix.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

// LazyColumn आइटम: हर पोस्ट का कार्ड; कार्ड बदले तो reload बढ़ता है
fun GuessingItemContent(items: List<Map<String, Any?>>, reload: MutableIntState): @Composable LazyItemScope.(Int) -> Unit =
    { index -> PostCard(items[index], remember<() -> Unit> { { reload.intValue++ } }) }
