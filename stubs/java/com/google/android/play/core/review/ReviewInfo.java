package com.google.android.play.core.review;

/**
 * Stand-in for the Play Core class ReviewInfo: what a successful review request gives. The
 * stand-in request never succeeds, so none is ever made.
 */
public abstract class ReviewInfo {
}
