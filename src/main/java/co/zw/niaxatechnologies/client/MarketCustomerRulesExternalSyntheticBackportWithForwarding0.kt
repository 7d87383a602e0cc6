package co.zw.niaxatechnologies.client
