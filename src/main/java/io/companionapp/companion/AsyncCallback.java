package io.companionapp.companion;

/**
 * Interface that can be implemented to run some callback code
 * when an asynchronous task such as {@link DatabaseManager}
 * has finished grabbing data from its source.
 */
public interface AsyncCallback {

    /**
     * onTaskCompleted is a callback to allow for greater simplicity
     * when calling AsyncTasks elsewhere from an Activity. It receives
     * the result of the task.

     * EXAMPLE:

     * DatabaseManager dm = new DatabaseManager(token, "push_token", new AsyncCallback() {
     *      @Override
     *      public void onTaskCompleted(String result) {
     *          if (result != null) {
     *              displayFancyPopup(result);
     *          }
     *      }
     * });
     * */
    public void onTaskCompleted(String result);

}
