/*
 * Holds two shared action instances and the callback types used with them: an action on the main
 * activity, and an action that takes one of four directions.
 */
package com.melnerex.islandsar;

abstract class ActivityActions {

    static final ActivityAction primaryAction = new MapTouchBinder();
    static final ActivityAction secondaryAction = new NoOpTouchBinder();

    interface DirectionAction {
        void perform(Direction direction);
    }

    enum Direction {DOWN, LEFT, RIGHT, UP}

    interface ActivityAction {
        void perform(IslandsAR activity);
    }
}
