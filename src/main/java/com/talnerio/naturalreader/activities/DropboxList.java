/*
 * An activity that adds nothing to BaseActivity's behaviour.
 */
package com.talnerio.naturalreader.activities;

public class DropboxList extends BaseActivity{

}
