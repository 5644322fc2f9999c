package com.britelix.gate.data
