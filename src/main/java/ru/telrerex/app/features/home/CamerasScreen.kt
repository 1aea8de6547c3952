/*
 * Renders a two-column grid of cameras grouped by house, using the controller's house list,
 * loading flag and snapshot repository. A full-width title comes first. Then comes a loading
 * skeleton, an empty-state message, or, for each house, a full-width header followed by one
 * preview card per camera. Tapping a card passes that camera to onCameraClick.
 */
package ru.telrerex.app.features.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.telrerex.app.core.AppConfig
import ru.telrerex.app.ui.theme.TelreRexDimens

@Composable
fun CamerasScreen(
    controller: HomeController,
    onCameraClick: (CameraDto) -> Unit,
) {
    // Only houses that actually have cameras get a section
    val houses = controller.houses.filter { it.cameras.isNotEmpty() }
    // Two fixed columns; rows built with maxLineSpan take up both columns.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(TelreRexDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(TelreRexDimens.equipmentItemSpacing),
        horizontalArrangement = Arrangement.spacedBy(TelreRexDimens.equipmentItemSpacing),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { Text("Камеры") }
        when {
            // Loading is checked first, so the skeleton shows even when houses with cameras are
            // already present.
            controller.isCamerasLoading -> item(span = { GridItemSpan(maxLineSpan) }) { EquipmentListSkeleton() }
            // Reached only when not loading and no house has any camera, including when the house
            // list itself is empty.
            houses.isEmpty() -> item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyEquipmentState("Камеры появятся, когда вам откроют доступ к видеонаблюдению.")
            }
            else -> houses.forEach { house ->
                item(
                    key = house.key,
                    span = { GridItemSpan(maxLineSpan) },
                ) {
                    HouseSectionHeader(house)
                }
                // Compose needs every key in the grid to be unique, so each camera id must appear
                // under only one house. The snapshot URL strips trailing slashes from the base, so
                // a base ending in "/" still gives one slash before "cameras/{id}/snapshot".
                items(
                    items = house.cameras,
                    key = { "camera-${it.id}" },
                ) { camera ->
                    AccessPreviewCard(
                        title = camera.name,
                        statusText = "",
                        snapshotUrl = AppConfig.SNAPSHOT_BASE_URL.trimEnd('/') +
                            "/cameras/${camera.id}/snapshot",
                        snapshotKey = "snapshot_camera_${camera.id}",
                        snapshotRepository = controller.snapshotRepository,
                        contentDescription = "Камера ${camera.name}",
                        onClick = { onCameraClick(camera) },
                        hasServiceAccess = camera.hasServiceAccess,
                    )
                }
            }
        }
    }
}
