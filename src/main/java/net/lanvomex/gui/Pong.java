package net.lanvomex.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * A small Pong game, started by a script that reads only "pong". The player's paddle on the left
 * follows the mouse or the up and down keys; the computer plays the right paddle. It runs inside
 * the application, so closing its window only disposes the window.
 */
public class Pong extends JPanel {

    private static final int WIDTH = 480;
    private static final int HEIGHT = 320;
    private static final int PADDLE_W = 10;
    private static final int PADDLE_H = 60;
    private static final int BALL = 10;
    /** Largest step the computer paddle makes per tick, so it can be beaten. */
    private static final int COMPUTER_SPEED = 4;

    private double ballX, ballY, ballDx, ballDy;
    private int playerY = (HEIGHT - PADDLE_H) / 2;
    private int computerY = (HEIGHT - PADDLE_H) / 2;
    private int playerScore, computerScore;
    private int keyDirection;

    private final Timer timer = new Timer(16, e -> step());

    /**
     * Opens the game window. The arguments are not read and may be null.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("Pong");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        final Pong pong = new Pong();
        frame.add(pong);
        frame.pack();
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        // The timer would keep a disposed game running, so it stops with the window.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                pong.timer.stop();
            }
        });
        frame.setVisible(true);
        pong.requestFocusInWindow();
        pong.timer.start();
    }

    private Pong() {
        setPreferredSize(new Dimension(WIDTH, HEIGHT));
        setBackground(Color.BLACK);
        setFocusable(true);
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                playerY = clamp(e.getY() - PADDLE_H / 2);
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    keyDirection = -1;
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    keyDirection = 1;
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                keyDirection = 0;
            }
        });
        serve(1);
    }

    private static int clamp(int y) {
        return Math.max(0, Math.min(HEIGHT - PADDLE_H, y));
    }

    private void serve(int direction) {
        ballX = (WIDTH - BALL) / 2.0;
        ballY = (HEIGHT - BALL) / 2.0;
        ballDx = 4 * direction;
        ballDy = (Math.random() * 4) - 2;
    }

    private void step() {
        playerY = clamp(playerY + keyDirection * 6);
        double target = ballY + BALL / 2.0 - PADDLE_H / 2.0;
        computerY = clamp(computerY + (int) Math.max(-COMPUTER_SPEED, Math.min(COMPUTER_SPEED, target - computerY)));

        ballX += ballDx;
        ballY += ballDy;
        if (ballY < 0 || ballY > HEIGHT - BALL) {
            ballDy = -ballDy;
            ballY = Math.max(0, Math.min(HEIGHT - BALL, ballY));
        }
        if (ballDx < 0 && ballX <= PADDLE_W && ballY + BALL >= playerY && ballY <= playerY + PADDLE_H) {
            bounce(playerY);
        } else if (ballDx > 0 && ballX + BALL >= WIDTH - PADDLE_W && ballY + BALL >= computerY && ballY <= computerY + PADDLE_H) {
            bounce(computerY);
        } else if (ballX < -BALL) {
            computerScore++;
            serve(1);
        } else if (ballX > WIDTH) {
            playerScore++;
            serve(-1);
        }
        repaint();
    }

    /**
     * Sends the ball back a little faster; where it hits the paddle sets its slope.
     */
    private void bounce(int paddleY) {
        ballDx = -ballDx * 1.05;
        double hit = (ballY + BALL / 2.0 - paddleY) / PADDLE_H - 0.5;
        ballDy = hit * 8;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.DARK_GRAY);
        for (int y = 0; y < HEIGHT; y += 20) {
            g2.fillRect(WIDTH / 2 - 1, y, 2, 10);
        }
        g2.setColor(Color.WHITE);
        g2.fillRect(0, playerY, PADDLE_W, PADDLE_H);
        g2.fillRect(WIDTH - PADDLE_W, computerY, PADDLE_W, PADDLE_H);
        g2.fillOval((int) ballX, (int) ballY, BALL, BALL);
        g2.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g2.drawString(String.valueOf(playerScore), WIDTH / 2 - 60, 40);
        g2.drawString(String.valueOf(computerScore), WIDTH / 2 + 40, 40);
    }
}
