package com.talbebex.pulseworx;

//************************************************************************
// PWXUpdateListener
//************************************************************************
//Interface class to allow for notifications to go out to any object that
//registers with a host. When the host's data or state changes, the
//registered PWXUpdateListeners will receive appropriate messages

public interface PWXUpdateListener
{
	// this method should be called by the host device whenever it's
	// status is updated for any reason. Normally, this is simply
	// when the host sends new data to the client app
	void onPWXUpdate(PWXBase base);
}
