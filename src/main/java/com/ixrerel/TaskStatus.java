/*
 * Task lifecycle states; execute accepts only PENDING and sets RUNNING.
 */
package com.ixrerel;

public enum TaskStatus {
    PENDING, RUNNING, FINISHED
}
