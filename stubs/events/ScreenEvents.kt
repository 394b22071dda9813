// Stands in for events.ScreenEvents, an analytics hook outside the project (no registry serves it): screen openings are not reported anywhere.
package events

object ScreenEvents {
    /** Called when the download screen is created; there is no analytics service to tell. */
    fun onCreated() {
    }
}
