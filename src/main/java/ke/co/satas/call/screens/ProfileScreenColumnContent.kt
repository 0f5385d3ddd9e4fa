package ke.co.satas.call.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ke.co.satas.call.data.DataStoreManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the state and helpers the card needs, so the caller creates one instance and calls it like
 * a composable function.
 */
internal class ProfileScreenColumnContent(
    private val photoUriStr: MutableState<String?>,
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val initials: String,
    private val editingName: MutableState<Boolean>,
    private val nameInput: MutableState<String>,
    private val scope: CoroutineScope,
    private val dataStore: DataStoreManager,
    private val displayName: MutableState<String>,
    private val did: MutableState<String>,
    private val phone: MutableState<String>,
    private val balance: MutableState<String>
) {
    /**
     * As an operator, an instance can be called directly, as in content(scope), inside a Compose
     * tree.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar
            Box(Modifier.size(80.dp), contentAlignment = Alignment.BottomEnd) {
                // Both null and an empty string fall through to the initials circle, so Uri.parse
                // only ever sees a non-empty value.
                if (!photoUriStr.value.isNullOrEmpty()) {
                    // Crop scales the image to fill the 80dp square, and the circle clip then
                    // trims the corners.
                    coil.compose.AsyncImage(
                        model = Uri.parse(photoUriStr.value),
                        contentDescription = "Profile photo",
                        modifier = Modifier.size(80.dp).clip(CircleShape)
                            .clickable { photoPicker.launch("image/*") },
                        contentScale = androidx.compose.ui.layout.ContentScale.Crop
                    )
                } else {
                    // The fallback avatar keeps the same 80dp size and picker click as the photo,
                    // so the layout does not shift when a photo is chosen.
                    Surface(
                        modifier = Modifier.size(80.dp).clickable { photoPicker.launch("image/*") },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primary
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(initials, color = MaterialTheme.colorScheme.onPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Declared after the avatar, the badge is drawn on top of it, and the Box's
                // BottomEnd alignment pins it to the lower-right corner. It launches the picker
                // too, so a tap on either part works.
                Surface(
                    modifier = Modifier.size(26.dp).clickable { photoPicker.launch("image/*") },
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.secondary,
                    border = androidx.compose.foundation.BorderStroke(2.dp, MaterialTheme.colorScheme.primaryContainer)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(imageVector = Icons.Filled.Edit, contentDescription = "Edit photo", tint = MaterialTheme.colorScheme.onSecondary)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // Display name (editable inline)
            if (editingName.value) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The weight lets the field take all the width left after the spacer and both
                    // buttons. Typing changes only nameInput, and displayName stays as it was
                    // until Done is pressed.
                    OutlinedTextField(
                        value = nameInput.value,
                        onValueChange = { v -> nameInput.value = v },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Display name") }
                    )
                    Spacer(Modifier.width(8.dp))
                    // The launch returns at once, so displayName and the edit flag change in the
                    // same click without waiting for the save. They are set whether or not the
                    // save later succeeds.
                    IconButton(onClick = {
                        scope.launch { dataStore.saveDisplayName(nameInput.value) }
                        displayName.value = nameInput.value
                        editingName.value = false
                    }) {
                        Icon(Icons.Filled.Done, contentDescription = "Save")
                    }
                    // Cancel only leaves edit mode. The typed text is not written to displayName,
                    // and the next edit reloads the field from it.
                    IconButton(onClick = { editingName.value = false }) {
                        Icon(Icons.Filled.Close, contentDescription = "Cancel")
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty name shows the placeholder in the outline color, which hints that
                    // the row can be tapped.
                    val nameText = displayName.value.ifEmpty { "Tap to add name" }
                    val nameColor = if (displayName.value.isEmpty()) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.onPrimaryContainer
                    Text(nameText, color = nameColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    // The field is seeded with the current name first, so editing starts from the
                    // saved value and not from text left by an earlier cancel.
                    IconButton(onClick = {
                        nameInput.value = displayName.value
                        editingName.value = true
                    }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.Filled.Edit, contentDescription = "Edit", modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.outline)
                    }
                }
            }

            // DID or phone (read-only)
            val didLocal = did.value
            val phoneLocal = phone.value
            // The DID takes priority. If did is empty and phone is not, the phone shows instead.
            // If both are empty, neither the line nor its 4dp spacer appears.
            if (didLocal.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(didLocal, color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
            } else if (phoneLocal.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(phoneLocal, color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
            }

            Spacer(Modifier.height(6.dp))
            // The balance string is shown exactly as stored, with no formatting here.
            Text(balance.value, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
