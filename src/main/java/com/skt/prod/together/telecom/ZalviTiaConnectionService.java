package com.skt.prod.together.telecom;

import android.telecom.ConnectionService;

/*
 * ZalviTiaCallManager의 PhoneAccountHandle에 연결되는 ConnectionService
 * */

public class ZalviTiaConnectionService extends ConnectionService {

}
