package com.mopub.network;

class m
{
   /**
    * Request timeout in milliseconds: set by MDFlowController.SetRemoteValues and read by the host's
    * requests; 30000 until then, the value it falls back to.
    */
   static int RT = 30000;
}
