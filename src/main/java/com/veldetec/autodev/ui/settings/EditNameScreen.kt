/*
 * Lets the user edit their display name. The field starts from the current user's name, and saving
 * sends the trimmed text through env.auth.updateDisplayName in the screen's coroutine scope. On
 * success it leaves through onBack. On failure it stays and shows an error, taken from the
 * ApiError's message or a generic text for any other exception. A saving flag disables the button
 * and shows a spinner while the request runs.
 */
package com.veldetec.autodev.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldetec.autodev.app.AppEnvironment
import com.veldetec.autodev.net.ApiError
import kotlinx.coroutines.launch

/** 修改显示名称。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditNameScreen(env: AppEnvironment, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The initial name is read once from user.value and not collected, so later user updates never
    // overwrite an edit in progress. rememberSaveable keeps the typed text across configuration
    // changes, and an empty string is used when no user is loaded.
    var name by rememberSaveable { mutableStateOf(env.auth.user.value?.displayName ?: "") }
    // saving and errorText use plain remember, so unlike the name they reset after recreation.
    var saving by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("修改名称") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("名称") },
                singleLine = true,
            )
            // saving is set before the launch, so the button disables at once and cannot be
            // pressed twice.
            Button(
                onClick = {
                    saving = true; errorText = null
                    scope.launch {
                        try {
                            // The button is enabled only for a non-blank name, so the trimmed
                            // value sent here is never empty.
                            env.auth.updateDisplayName(name.trim())
                            onBack()
                        } catch (e: ApiError) { errorText = e.message }
                        catch (e: Exception) { errorText = "保存失败,请稍后再试" }
                        finally { saving = false }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = name.isNotBlank() && !saving,
            ) {
                // The spinner replaces the label while the save runs.
                if (saving) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("保存")
            }
            // The error shows under the button until the next save attempt clears it.
            errorText?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
