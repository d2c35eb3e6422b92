#!/usr/bin/env bash
# The SSH/SFTP host for runs and tests: Debian's real OpenSSH server (never the system sshd), on
# 127.0.0.1 at the given port, with its own config, host key and log under DIR, and a throwaway
# user vmtest (password vmtest-pass) whose authorized key is DIR/id_ed25519.
# usage: stubs/sshd.sh start DIR PORT    (prints nothing; DIR/env holds the connection details)
#        stubs/sshd.sh stop DIR
set -euo pipefail
cmd=$1
dir=$(realpath -m "$2")
user=vmtest
password=vmtest-pass
case "$cmd" in
start)
  port=$3
  [ -x /usr/sbin/sshd ] || { echo "openssh-server is not installed (apt-get install -y openssh-server)" >&2; exit 1; }
  mkdir -p "$dir" /run/sshd
  id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
  echo "$user:$password" | chpasswd
  [ -f "$dir/host_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/host_ed25519"
  [ -f "$dir/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -C "$user" -f "$dir/id_ed25519"
  home=$(getent passwd "$user" | cut -d: -f6)
  install -d -m 700 -o "$user" -g "$user" "$home/.ssh"
  install -m 600 -o "$user" -g "$user" "$dir/id_ed25519.pub" "$home/.ssh/authorized_keys"
  cat > "$dir/sshd_config" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $dir/host_ed25519
PidFile $dir/sshd.pid
AllowUsers $user
PermitRootLogin no
PubkeyAuthentication yes
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
Subsystem sftp internal-sftp
CONF
  /usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"
  for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.1; done
  printf 'host=127.0.0.1\nport=%s\nuser=%s\npassword=%s\nkey=%s\nhome=%s\n' "$port" "$user" "$password" "$dir/id_ed25519" "$home" > "$dir/env"
  ;;
stop)
  if [ -f "$dir/sshd.pid" ]; then
    pid=$(cat "$dir/sshd.pid")
    kill "$pid" 2>/dev/null || true
    # a restart binds the same port, so wait until this server is gone
    for _ in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.05; done
  fi
  rm -f "$dir/sshd.pid"
  ;;
*) echo "usage: $0 start DIR PORT | stop DIR" >&2; exit 2 ;;
esac
