// Stand-in for the maker's Bolina library: its proxy is a type that the balancer only passes along.
package com.npaw.bolina

class BolinaService {
	class Proxy
}
