#!/usr/bin/env python3
"""Stand-in for a serial weighing scale, which can't be had: a scale on a pseudo-terminal.

Prints the terminal's path as its first line. Each line on standard input is the load in kg
(a line that is not a number makes the scale faulty). On its terminal it answers 'W' and 0x11
with one line such as "S +1.250kg" CR LF ('S' stable, 'F' faulty), sent a byte a millisecond as
at 9600 baud; it zeroes on 'Z' and 0xFD, tares on 0xFE, and answers "ACLAS" with "ACLAS" only
when started with --aclas. Each command it takes is appended, in hex, to scale.log in the folder
ACLAS_DEVICES names.
"""
import os, select, sys, time, tty

aclas = '--aclas' in sys.argv[1:]
master, slave = os.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
log = os.path.join(os.environ.get('ACLAS_DEVICES', '.'), 'scale.log')

load, zero, tare, fault = 0.0, 0.0, 0.0, False
received = b''


def send(data):
    for b in data:
        os.write(master, bytes([b]))
        time.sleep(0.001)


while True:
    ready, _, _ = select.select([sys.stdin, master], [], [])
    if sys.stdin in ready:
        line = sys.stdin.readline()
        if not line:
            break
        try:
            load, fault = float(line), False
        except ValueError:
            fault = True
    if master in ready:
        for b in os.read(master, 1024):
            received = (received + bytes([b]))[-5:]
            if b in (0x57, 0x11, 0x5A, 0xFD, 0xFE):
                with open(log, 'a') as f:
                    f.write('%02X\n' % b)
            if b in (0x57, 0x11):
                net = load - zero - tare
                send(b'%s %s%.3fkg\r\n' % (b'F' if fault else b'S', b'-' if net < 0 else b'+', abs(net)))
            elif b in (0x5A, 0xFD):
                zero, tare = load, 0.0
            elif b == 0xFE:
                tare = load - zero
            elif received == b'ACLAS' and aclas:
                send(b'ACLAS')
